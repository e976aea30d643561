/*
 * Removes forms from the forms designer store when a content pack uninstalls them; enable requests
 * are accepted and do nothing. Uninstall gets the form service and the catalog host service as
 * Spring beans, turns the context user's UUID bytes into a User, and deletes the form record for
 * the context's tenant.
 */
package com.ca.usm.contentpack.handlers;

import com.ca.share.formsdesigner.base.entity.FDObjectEntity;
import com.ca.share.formsdesigner.base.service.FormImportService;
import com.ca.share.gxt.common.base.dto.User;
import com.ca.usm.billing.CatalogHostService;
import com.ca.usm.contentpack.CPUpdateActionContext;
import com.ca.usm.contentpack.ContentPackManager;
import com.ca.usm.system.SpringApplicationContext;

public class CPFormUpdateHandler implements ContentPackManager.ContentPackUpdateActionHandler
  {

    @Override
    public void enableObject(CPUpdateActionContext context, String object_id, boolean enable) throws Exception
      {
      }

    @Override
    public void uninstallObject(CPUpdateActionContext context, String object_id) throws Exception
      {
        FormImportService frmImpServ = (FormImportService) SpringApplicationContext.getBean("FormImportService");
        CatalogHostService hostService = (CatalogHostService) SpringApplicationContext.getBean("CatalogHostService");
        User user = hostService.getUser((byte[]) context.getUser().getUserUUID());

        // object_id must parse as a long, and the same parsed id is used for both the lookup and
        // the delete. Forms whose type is "1" are left in place, and the uninstall returns without
        // error.
        FDObjectEntity fobj = frmImpServ.getFDObjectEntityById(Long.parseLong(object_id));
        if (!"1".equals(fobj.getType()))
          frmImpServ.deleteFDObjectEntity(Long.parseLong(object_id), user, context.getTenantId());

      }

    @Override
    public boolean isUninstallable(CPUpdateActionContext context, String object_id) throws Exception
      {
        return true;
      }

  }
