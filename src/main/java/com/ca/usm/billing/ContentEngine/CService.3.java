package com.ca.usm.billing.ContentEngine;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.contentInterface.InvalidTenantPathException;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

public class CService extends BillingContentPlugin {

	private static final Log log = LogFactory.getLog(CService.class);

	private String m_imagepath = null;
	private String m_formpath = null;
	private String m_rpimagepath = null;

	/**
	 * Upload a form/document 
	 * @param NspPath request path
	 * @param ObjectID offering ID
	 * @param formFile URL-encoded name of the form file in the form directory
	 * @param override default value is false
	 * @param form binary to be stored
	 * @return  Hashtable with "uploadMsgCode": 1=success or nothing to upload, 2=form directory missing, 3=exception, 4=duplicate form name.
	 */
	public Object uploadForm(String NspPath, String ObjectID, String formFile,String override, byte[] form){
		int uploadMsgCode = 1;
		Hashtable<String, Object> info = new Hashtable<String, Object>();
		if ( (formFile != null) && 
				(formFile.length() > 0) &&
				(form != null) && 
				(form.length > 0) ){
			try{
				File f = new File(m_formpath);
				if(!f.exists()){
					uploadMsgCode=2;
				}else{
					log.debug("Creating file: " + formFile + " in directory " + m_formpath);
					f = new File(m_formpath, URLDecoder.decode(formFile, "UTF-8"));
					checkInDirectory(m_formpath, f);
					if(!Boolean.parseBoolean(override) && f.exists()){
						info.put("uploadMsgCode", String.valueOf(4));
						return info;
					}
					FileOutputStream fo = new FileOutputStream(f);
					fo.write(form);
					fo.close();
				}
			}catch(final Exception ex){
				uploadMsgCode=3;
				log.error("CSRV0026", ex);
			}
		}
		info.put("uploadMsgCode", String.valueOf(uploadMsgCode));
		return info;
	}

	/**
	 * List all Rate Plan images in the rpimagepath directory
	 * @param NspPath Request path
	 * @param ObjectID Offering ID
	 * @return Vector of file names
	 */
	public Object listrpImages(String NspPath, String ObjectID) {
		Vector<String> ret = new Vector<String>();
		try {
			log.trace("In listrpImages, m_rpimagepath"+m_rpimagepath);
			File dir = new File(m_rpimagepath);
			File[] fs = dir.listFiles();
			for (int i = 0; i < fs.length; i++) {
				File f = fs[i];
				if (f.isFile()) {
					ret.addElement(f.getName());
				}
			}
			log.trace("Done listrpImages");
		} catch (Exception ex) {
			log.error("Exception listing Rate Plan images.", ex);
		}
		return ret;
	}
	/**
	 * Upload a Rate Plan image
	 * @param NspPath request path
	 * @param ObjectID offering ID
	 * @param imageFile name of the image file in the rpimagepath directory
	 * @param image binary to be stored
	 */
	public void uploadrpImages(String NspPath, String ObjectID, String imageFile, byte[] image) {
		if ( (imageFile != null) && 
				(imageFile.length() > 0) &&
				(image != null) && 
				(image.length > 0) ){
			try {
				log.debug("Creating file: " + imageFile + " in directory " + m_rpimagepath);

				File f = new File(m_rpimagepath);
				if (!f.exists())
					f.mkdirs();
				f = new File(m_rpimagepath, imageFile);
				checkInDirectory(m_rpimagepath, f);
				FileOutputStream fo = new FileOutputStream(f);
				fo.write(image);
				fo.close();
			} catch (final Exception ex) {
				log.error("CSRV0026", ex);
			}
		}
	}

	/**
	 * Delete one or many Rate Plan images.
	 * 
	 * @param NspPath Request path
	 * @param ObjectID Object ID
	 * @param imagelist comma seperated list of image file names
	 * @return number of files deleted (string)
	 */
	public Object deleterpImages(String NspPath, String ObjectID, String imagelist){
		int count = 0;
		try {
			Vector<String> images = Util.getArgs(imagelist);
			for (int i = 0; i < images.size(); i++) {
				try {
					String fileName = images.elementAt(i);
					File f = new File(m_rpimagepath, fileName);
					checkInDirectory(m_rpimagepath, f);
					if (f.exists() && f.isFile()) {
						if (f.delete()) {
							count++;
						}
					}
				} catch (Exception ex) {
					log.error("Exception deleting Rate Plan image.", ex);
				}
			} // end for
		} catch (Exception ex) {
			log.error("Exception deleting Rate Plan images.", ex);
		}
		return String.valueOf(count);
	}


	/**
	 * List all images in the image directory. Returns files and sub-directories.
	 * @param NspPath path to directory to list
	 * @param ObjectID not used 
	 * @return List of List (first set sub-dirs then set of files)
	 */
	public Object listImages(String NspPath, String ObjectID){
		ArrayList<String> files = new ArrayList<String>();
		ArrayList<String> dirs = new ArrayList<String>();
		try {
			if (log.isTraceEnabled())
				log.trace("In listImages, m_imagepath"+m_imagepath);
			File dir = new File(m_imagepath);
			boolean isRootDir = Util.isEmpty(NspPath);
			String subPath = null;
			if (!isRootDir && !NspPath.contains("..")) {
				subPath = NspPath+"/";
				dir = new File(dir, NspPath);
			}

			File[] fs = dir.listFiles();
			for (int i = 0; i < fs.length; i++) {
				File f = fs[i];
				if (f.isFile()) {
					if (isRootDir) {
						files.add(f.getName());
					} else {
						files.add(subPath+f.getName());
					}

				} else if (isRootDir && f.isDirectory() && !f.getName().equals("_deleted")) {
					dirs.add(f.getName());
				}
			}
			if (!isRootDir) {
				dirs.add("..");
			}
			
			Collections.sort(files);
			Collections.sort(dirs);
			log.trace("Done listImages");
		} catch (Exception ex) {
			log.error("Exception listing Offering/Application images.", ex);
		}

		ArrayList<List<String>> result = new ArrayList<List<String>>(2);
		result.add(dirs);
		result.add(files);
		return result;
	}

	/**
	 * Delete one or many images. Also remove reference to image in offering.
	 * 
	 * @param NspPath Request path
	 * @param ObjectID Object ID
	 * @param imagelist comma seperated list of image file names
	 * @return number of files deleted (string)
	 */
	public Object deleteImages(String NspPath, String ObjectID, String imagelist){
		int count = 0;
		try {
			Vector<String> images = Util.getArgs(imagelist);
			for (int i = 0; i < images.size(); i++) {
				try {
					String fileName = images.elementAt(i);
					File f = new File(m_imagepath, fileName);
					checkInDirectory(m_imagepath, f);
					if (f.exists() && f.isFile()) {
						if (f.delete()) {
							removeImageReferences(fileName);
							count++;
						}
					}
				} catch (Exception ex) {
					log.error("Exception deleting Offering/Application image.", ex);
				}
			} // end for
		} catch (Exception ex) {
			log.error("Exception deleting Offering/Application images.", ex);
		}
		return String.valueOf(count);
	}

	private static void checkInDirectory(String dirPath, File f) throws IOException {
		String base = new File(dirPath).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		if (!f.getCanonicalPath().startsWith(base)) {
			throw new IOException("File is outside of directory " + dirPath + ": " + f.getPath());
		}
	}

	private void removeImageReferences(String fileName)throws Exception {
		final String signature = "Offerings.removeImageReferences";
		log.trace("In " + signature + " for image file:" + fileName);

		String comment = "Removing reference to image file, "+fileName+", in offering, ";
		String openBracket = "(";
		String closeBracket = ")";

		IDataSource db = null;
		try {

			Offerings offrObj = null;
			String whereExpr = "image_file='"+ fileName.replace("'", "''") + "'";

			db = BillingManager.getBillingDB("");
			Iterator i = db.queryObjects("usm_offering", whereExpr);

			while (i != null && i.hasNext()) {
				offrObj = (Offerings) i.next();
				offrObj.setImageFile("");
				offrObj.save();
				log.debug(comment+offrObj.getOfferingName()+openBracket+offrObj.getOfferingID()+closeBracket);
			}
			db.commit();
		} catch (Exception ex) {
			if(db != null){
				db.rollback();				
			}
			log.error("OFF0000", ex);
		}
		log.trace("Done " + signature + " for image file:" + fileName);
	}

	// Tree values are Object[] whose element 2 holds the child subtree map.
	private void parseOfferingTree(Vector content, Map tree){
		Iterator<?> io = tree.keySet().iterator();
		Iterator<?> ic = tree.values().iterator();
		while (io.hasNext()) {
			content.addElement(io.next());
			parseOfferingTree(content, (Map) (((Object[])ic.next())[2]));
		}
	}

	public Object inheritNewOffering(String NspPath, String ObjectID,String baseObjectID, String newLabel, String copySOG) throws Exception{
			if (log.isDebugEnabled()) {
				log.debug("Inherit new from offering: "+baseObjectID+" to "+ObjectID);
			}

			Object content = null;
			IDataSource db = null;
			boolean correctTargetTenantPath = true;
			try {

				db = BillingManager.getBillingDB("");

				Offerings parentOffering = getOffering(db, ObjectID);
				Offerings inheritFromOffering = getOffering(db, baseObjectID);

				String fromDomain = inheritFromOffering.getDomain();
				String toDomain = parentOffering.getDomain();
				if (!fromDomain.equalsIgnoreCase(toDomain) && !TenantHelper.isSubTenant(fromDomain, toDomain))
					correctTargetTenantPath = false;

				if (correctTargetTenantPath) {
					Map tree = inheritFromOffering.getOfferingTree();
					Iterator inherited = parentOffering.queryOneLevelAllInheritedOfferings();
					boolean copySOGoption = false;
					if (Boolean.valueOf(copySOG)) {
						copySOGoption = true;
					}

					Map newTree = parentOffering.inheritFromOfferingTree(tree, newLabel, copySOGoption);

					while (inherited.hasNext()) {
						Offerings offering = (Offerings) inherited.next();
						offering.inheritFromOfferingTree(tree, newLabel, copySOGoption);
					}

					content = newTree.keySet().iterator().next();
				}
			} catch (Exception ex) {
				log.error("CSRV0023", ex);
				if(db != null){
					db.rollback();			
				}
			}
      if(!correctTargetTenantPath){ 
		    throw(new InvalidTenantPathException("ERROR_InvalidTenantPathException"));
      } 
			return content;
	}


	public Object inheritNewListOffering(String NspPath, String ObjectID, String baseObjectID, String newLabel) throws Exception {
			log.debug("Inherit new list from offering: "+baseObjectID+" to "+ObjectID);

			Vector content = new Vector();
			IDataSource db = null;
			boolean correctTargetTenantPath = true;
			try {

				db = BillingManager.getBillingDB("");

				Offerings parentOffering = getOffering(db, ObjectID);
				Offerings inheritFromOffering = getOffering(db, baseObjectID);

				String fromDomain = inheritFromOffering.getDomain();
				String toDomain = parentOffering.getDomain();
				if (!fromDomain.equalsIgnoreCase(toDomain) && !TenantHelper.isSubTenant(fromDomain, toDomain))
					correctTargetTenantPath = false;

				if (correctTargetTenantPath) {
					Map tree = inheritFromOffering.getOfferingTree();
					Iterator inherited = parentOffering.queryOneLevelAllInheritedOfferings();
					db.commit();

					Map newTree = parentOffering.inheritFromOfferingTree(tree, newLabel);

					while (inherited.hasNext()) {
						Offerings offering = (Offerings) inherited.next();
						parseOfferingTree(content, offering.inheritFromOfferingTree(tree, newLabel));
					}

					db.commit();

					parseOfferingTree(content, newTree);
				}
			} catch (Exception ex) {
				log.error("CSRV0023", ex);
				if(db != null){
					db.rollback();				
				}
			}
      if(!correctTargetTenantPath){ 
		    throw(new InvalidTenantPathException("ERROR_InvalidTenantPathException"));
      } 
			return content;
	}

	public Object copyOffering(String NspPath, String ObjectID, String parentObjectID, String newLabel, String copySOG){
		if (log.isDebugEnabled()) {
			log.debug("copying offering: "+ObjectID+" to parent: "+parentObjectID);
		}

		Object content = null;
		IDataSource db = null;
		try {

			db = BillingManager.getBillingDB("");

			Offerings parentOffering = getOffering(db, parentObjectID);
			Offerings copyFrom = getOffering(db, ObjectID);
			copyFrom.setCalendarId(null);
			copyFrom.setBusinessHourId(null);
			Map tree = copyFrom.getOfferingTree();

			Iterator inherited = parentOffering.queryOneLevelAllInheritedOfferings();
			db.commit();

			boolean copySOGoption = false;
			if (Boolean.valueOf(copySOG)) {
				copySOGoption = true;
			}

			tree = parentOffering.copyFromOfferingTree(tree, newLabel, copySOGoption);

			db.commit();

			while (inherited.hasNext()) {
				Offerings offering = (Offerings) inherited.next();
				offering.inheritFromOfferingTree(tree, newLabel, copySOGoption);
			}

			db.commit();

			content = tree.keySet().iterator().next();
		} catch (Exception ex) {
			log.error("CSRV0023", ex);
			if(db != null){
				db.rollback();				
			}
		}

		return content;
	}

	public Object copyListOffering(String NspPath, String ObjectID, String parentObjectID, String newLabel){
			log.debug("copying list offering: "+ObjectID+" to "+parentObjectID);

			Vector content = new Vector();
			IDataSource db = null;
			try {

				db = BillingManager.getBillingDB("");

				Offerings parentOffering = getOffering(db, parentObjectID);
				Offerings copyFrom = getOffering(db, ObjectID);

				copyFrom.setCalendarId(null);
				copyFrom.setBusinessHourId(null);

				Map<Offerings, Object[]> tree = copyFrom.getOfferingTree();
				Iterator<Offerings> inherited = parentOffering.queryOneLevelAllInheritedOfferings();
				db.commit();

				tree = parentOffering.copyFromOfferingTree(tree, newLabel);

				parseOfferingTree(content, tree);

				db.commit();

				while (inherited.hasNext()) {
					Offerings offering = inherited.next();
					parseOfferingTree(content, offering.inheritFromOfferingTree(tree, newLabel));
				}

				db.commit();
			} catch (Exception ex) {
				log.error("CSRV0063", ex);
				if(db != null){
					db.rollback();				
				}
			}

			return content;
	}

	public Object removeOffering(String NspPath, String ObjectID, String parentObjectID) {
		if (log.isDebugEnabled()) {
			log.debug("removing offering: "+ObjectID);
			log.debug("removing from parent offering: "+parentObjectID);
		}

		Object content = null;
		IDataSource db = null;
		try {

			db = BillingManager.getBillingDB("");

			Offerings offering = getOffering(db, ObjectID);

			Offerings parentOffering = offering.getParentOffering();
			db.commit();
			parentOffering.removeChildOffering(offering);

			db.save(parentOffering);
			db.save(offering);
			db.commit();

			content = parentOffering;

		} catch (Exception ex) {
			log.error("CSRV0031", ex);
			if(db != null){
				db.rollback();				
			}
		}

		return content;
	}

	public Object includeOffering(String NspPath, String ObjectID, String newParentID){
			Object content = null;
			IDataSource db = null;
			DBObject info = new DBObject("info");
			Vector includeOfferCode = new Vector();
			includeOfferCode.addElement(info);
			String offerIds ="";
			StringBuilder assofferIds = new StringBuilder();
			String ratePlanIds = "";
			Date currentSystemTime = Util.getTodayAsGMT();


			try {

				db = BillingManager.getBillingDB();

				Offerings offering = getOffering(db, ObjectID);
				Offerings newParentOffering = getOffering(db, newParentID);

				Iterator<Offerings> iter1 = offering.queryAllChildrenOfferings(false);
				assofferIds.append(ObjectID).append(" ,");
				while (iter1.hasNext() && !offering.isLeaf()) {
					Offerings childOffering = iter1.next();
					assofferIds.append(childOffering.getOfferingID()).append(",");
				}

				// Check whether the offerings are already attached to subscriptions
				if(!offering.isLeaf()) {		
					offerIds = "offering_id in ( "+ObjectID+",";
					
					ratePlanIds="rate_plan_id in ( ";
					boolean checkOffering = false;
					boolean chekRatePlan= false;

					Iterator iter = offering.queryAllChildrenOfferings(false);
					while(iter.hasNext()){
						Offerings childOffering = (Offerings) iter.next();
						offerIds+=childOffering.getOfferingID()+",";
						checkOffering = true;

						Iterator rateIter = childOffering.queryIncludedRatePlanIDs(db);
						while(rateIter.hasNext()){
							String currentrpId = rateIter.next().toString();
							chekRatePlan = true;
							ratePlanIds += currentrpId+",";
						}

					}
					if(checkOffering){
						if(!offering.getDomain().equals(newParentOffering.getDomain())){
							offerIds = offerIds.substring(0, offerIds.length()-1)+" )";
							ratePlanIds = ratePlanIds.substring(0, ratePlanIds.length()-1)+" )";
							StringBuffer sql = new StringBuffer();
							sql.append(offerIds);
							if(chekRatePlan)
								sql.append(" or ").append(ratePlanIds);	

							db.queryObjects("usm_subscription_detail", sql.toString());
							if (db.getCount() >0) {
								offerIds = "";
								assofferIds = new StringBuilder();
								ratePlanIds = "";
								info.put("code", -3);
								return includeOfferCode;
							}
						} 
					} 
				}
				else{
					offerIds = "offering_id = "+ObjectID;
					ratePlanIds="rate_plan_id in ( ";
					Iterator rateIter = offering.queryIncludedRatePlanIDs(db);
					boolean check = false;

					while(rateIter.hasNext()){
						check = true;
						String currentrpId = rateIter.next().toString();
						ratePlanIds += currentrpId+",";
					}
					if(check){
						if(!offering.getDomain().equals(newParentOffering.getDomain())){
							ratePlanIds = ratePlanIds.substring(0, ratePlanIds.length()-1)+" )";

							StringBuffer sql = new StringBuffer();
							sql.append(offerIds).append(" or ").append(ratePlanIds);	
							db.queryObjects("usm_subscription_detail", sql.toString());
							if (db.getCount() >0) {
								offerIds = "";
								assofferIds = new StringBuilder();
								ratePlanIds = "";
								info.put("code", -3);
								return includeOfferCode;
							}
						} 
					} 
				}

				Offerings parentOffering = offering.getParentOffering();
				db.commit();
				if(parentOffering != null){  // a top level offering has no parent
					parentOffering.removeChildOffering(offering);
					parentOffering.updateDateLastModified();
					db.save(parentOffering);
				}

				newParentOffering.addChildOffering(offering);
				offering.setOfferingPathAndLevel(db, offering);

				if(!offering.isLeaf()){
					Iterator iter = offering.queryAllChildrenOfferings(false);
					while(iter.hasNext()){
						Offerings childOffering = (Offerings)iter.next();
						String childPath = childOffering.getPath();
						int index = childPath.indexOf(offering.getOfferingID()+"/");
						int childlevel = 0;
						childPath = childPath.substring(index, childPath.length());
						StringTokenizer st = new StringTokenizer(childPath, "/");

						childlevel = st.countTokens();
						childOffering.setPath(newParentOffering.getPath()+childPath);

						if( newParentOffering.getLevel() != -1){

							childOffering.setLevel(childlevel+newParentOffering.getLevel());
						}
						else{
							childOffering.setLevel(childlevel);
						}
						childOffering.setDomain(newParentOffering.getDomain());
						childOffering.setCalendarId(null);
						childOffering.setBusinessHourId(null);
						childOffering.setLastModified(currentSystemTime);


			    Iterator inclRatePlansItr = db.executeQuery("select child_id from usm_offering_rplan_inclusion where parent_id = " + childOffering.getOfferingID());
			    DBObject dbObj = null;
			    while(inclRatePlansItr.hasNext()){
				dbObj =  (DBObject)inclRatePlansItr.next();
				db.executeUpdate("update usm_rate_plan set domain = '" + childOffering.getDomain() + "' where rate_plan_id = " + dbObj.getString("child_id"));
			    }



						db.save(childOffering);
					}
				}

			    Iterator inclRatePlansItr = db.executeQuery("select child_id from usm_offering_rplan_inclusion where parent_id = " + offering.getOfferingID());
			    DBObject dbObj = null;
			    while(inclRatePlansItr.hasNext()){
				dbObj =  (DBObject)inclRatePlansItr.next();
				db.executeUpdate("update usm_rate_plan set domain = '" + offering.getDomain() + "' where rate_plan_id = " + dbObj.getString("child_id"));
			    }


				newParentOffering.updateDateLastModified();
				db.save(newParentOffering);

				offering.setLastModified(currentSystemTime);
				offering.setCalendarId(null);
				offering.setBusinessHourId(null);
				db.save(offering);
				db.commit();
				content = offering;
			} 
			catch (Exception ex) {
			    log.error("CSRV0031", ex);
				if(db != null){
					db.rollback();				
				}
			}
			return content;
	}


	public Object deleteOffering(String NspPath, String ObjectID) {
		return deleteOffering(NspPath, ObjectID, "FORCE");
	}

	public List<Offerings> getInheritedOfferings(Offerings offering) throws Exception{
		List<Offerings> list = new ArrayList<Offerings>();
		if(offering != null) {
			list = IteratorUtils.toList(offering.queryOneLevelAllInheritedOfferings());
		}
		return list;
	}

	public List<Offerings> getOfferingChildrenAndInheritance(Offerings offering) throws Exception {
		List<Offerings> ret = new ArrayList<Offerings>();
		List<Offerings> children = IteratorUtils.toList(offering.queryAllChildrenOfferings(false));
		ret.addAll(children);
		for (Offerings child : children) {
			ret.addAll(IteratorUtils.toList(child.queryOneLevelAllInheritedOfferings()));
		}
		return ret;
	}
}
