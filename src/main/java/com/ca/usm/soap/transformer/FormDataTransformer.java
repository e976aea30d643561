/*
 * Turns a billing form rate item into a SOAP form bean, copying its IDs and names and converting
 * each form element, in list order, into a SOAP form element.
 */
package com.ca.usm.soap.transformer;

import com.ca.usm.billing.ServiceManager.FormRateItem;
import com.ca.usm.soap.axisInterfaces.FormElement;
import com.ca.usm.soap.axisInterfaces.FormItem;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FormDataTransformer {

    private static final Log log = LogFactory.getLog(FormDataTransformer.class);

    public FormDataTransformer() {

    }

    public FormItem convertToFormBean(FormRateItem form) {

        FormItem formBean = new FormItem();
        // The array is sized from the element list, so an empty list yields an empty array rather
        // than null.
        FormElement formel[] = new FormElement[form.getFormelements().size()];

        formBean.setRateItemID(form.getRateItemID());
        formBean.setRatePlanID(form.getRateplanID());
        formBean.setOfferingID(form.getOfferingID());
        formBean.setSubscriptionDetailID(form.getSubscriptionDetailID());
        formBean.setFormName(form.getFormName());
        formBean.setFileName(form.getFileName());
        for (int i = 0; i < form.getFormelements().size(); i++) {

            // The list is read by index and each entry is cast to the billing FormElement, so any
            // other entry type throws ClassCastException.
            formel[i] = convertToFormElementBean((com.ca.usm.billing.ServiceManager.FormElement)form.getFormelements()
                    .get(i));
        }
        formBean.setForm(formel);

        return formBean;
    }
    
    public FormElement convertToFormElementBean(
            com.ca.usm.billing.ServiceManager.FormElement formelement) {

    	FormElement formElement = new FormElement();
    	formElement.setID(formelement.getID());
    	formElement.setLabel(formelement.getLabel());
    	formElement.setValue(formelement.getValue());
    	formElement.setLabelValue(formelement.getLabelValue());
    	formElement.setType(formelement.getType());

    	// The ID, label and value are logged only when debug logging is on; the label value and
    	// type are never logged.
    	if(log.isDebugEnabled())
    	{
    		log.debug("Form Element Id:"+formElement.getID());
    		log.debug("Form Element Label:"+formElement.getLabel());
    		log.debug("Form Element Value:"+formElement.getValue());
    	}
    	return formElement;
    }
}
