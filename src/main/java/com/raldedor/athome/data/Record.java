/*
 * One record in a tab, backed by a content element in DataManager's data document and a form
 * element that describes how it is shown. Single values live as HTML-escaped text in child
 * elements named by a content id. Lists live as an element of "entry" children, each optionally
 * carrying an attribute. The array setters rebuild that element and call writeData to persist it,
 * while setSingleData changes only the document. Attachments and locations are cached in lists
 * read at construction. Photos are stored through DataManager under the tab name.
 */
package com.raldedor.athome.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldedor.athome.R;
import com.raldedor.athome.util.Utils;

import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Record {

	private DataManager mData;
	private	String	id;
	private Element mContent;
	private Element mForm;
	private	String	mPhotoFileName = null;
	private	ArrayList<String>	mAttachments = null;
	private	ArrayList<String>	mLocations = null;
	private Tab mTab;
	private boolean mFormPhoto;
	/**
	 * Values intended for the hasPhoto constructor argument.
	 */
	public static final boolean HAS_PHOTO = true;
	public static final boolean NO_PHOTO = false;

	/**
	 * Source codes used by setRelation and getRelated to pick the "internal-" or "android-"
	 * prefix, giving elements named "internal-related" or "android-related".
	 */
	public static final int SOURCE_INTERNAL = 0;
	public static final int SOURCE_ANDROID = 1;

	public Record(DataManager data, Element content, Element form, Tab tab, boolean hasPhoto) {
		this.mData = data;
		this.mContent = content;
		this.mForm = form;
		this.mTab = tab;
		this.id = content.getAttribute("id");
		this.mFormPhoto = hasPhoto;
		mPhotoFileName = getId() + Definitions.photoMask + Definitions.photoFormatExtention;
		// These reads go through mContent, so content must already be assigned. A missing list
		// element gives an empty list.
		mAttachments = getAttachments();
		mLocations = getLocations();
	}

	@Override
	public String toString() {

		String s = "";
		try {
			// The form's "compact" section lists elements whose "content" attribute names a
			// content tag, and their texts are joined with spaces. Elements "first" and "last"
			// holding "Ann" and "Lee" give "Ann Lee". With no compact section, the exception
			// leaves "".
			NodeList el = ((Element) mForm.getElementsByTagName("compact").item(0)).getElementsByTagName("element");
			if(el.getLength() > 0){
				String cnt, cid;
				for(int i = 0; i < el.getLength(); i++){
					cid = el.item(i).getAttributes().getNamedItem("content").getTextContent();
					cnt = "";
					if(!cid.equals("")){
						try{
							cnt = StringEscapeUtils.unescapeHtml4(mContent.getElementsByTagName(cid).item(0).getTextContent());
						}catch(Exception e){

						}
					}
					// i < length always holds, so a space goes before every item after the first,
					// even an empty one: "Ann" followed by a missing value gives "Ann ".
					if(i > 0 && i < el.getLength()){
						s+= " ";
					}
					s+= cnt;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			s = "";
		}

		return s;
	}

	public String getId() {
		return id;
	}

	public Element getDetailForm(){
		// item(0) is null when the form has no detail section, so callers can receive null.
		return (Element) mForm.getElementsByTagName("detail").item(0);
	}

	public Element getImportForm(){
		Element df = null;
		try{
			df = ((Element)mForm.getElementsByTagName("import").item(0));
		}catch(Exception e){

		}
		return df;
	}

	public Boolean hasPhoto(){

		Boolean photo = false;
		try{
			// This reads the form's "includes-photo" attribute, not the hasPhoto value passed to
			// the constructor.
			if(mForm.getAttribute("includes-photo").equals("true")){
				photo = true;
			}
		}catch(Exception s){
			return photo;
		}
		return photo;
	}

	public Element getContent(){
		return this.mContent;
	}

	public void setPhoto(Bitmap photo){
		mData.savePhoto(getTabName(), mPhotoFileName, photo);
	}

	public void deletePhoto(){
		mData.deletePhoto(getTabName(), mPhotoFileName);
	}

	public Bitmap getPhoto(){
		return mPhotoFileName != null ? mData.getPhoto(getTabName(), mPhotoFileName) : null;
	}

	/**
	 * v is a LinearLayout whose first child is skipped. Each later child holds an element_content
	 * TextView. Non-empty views with a row_tag_label are collected into one list written under the
	 * content id of the last such view. Labels "home" and "work" with texts "555" and "777" under
	 * "phone" become two "entry" children with label attributes.
	 */
	public void writeRow(View v){
		int len = ((LinearLayout)v).getChildCount();
		if(len > 1){
			ArrayList<String> carray = null;
			ArrayList<String> larray = null;
			String cid = null;

			for(int i=1; i < len; i++){
				TextView et = (TextView) ((LinearLayout) v).getChildAt(i).findViewById(R.id.element_content);
				if(et.getTag(R.id.row_tag_label) != null && !et.getText().toString().equals("")){
					if(carray == null){
						carray = new ArrayList<String>();
					}
					if(larray == null){
						larray = new ArrayList<String>();
					}
					cid = et.getTag(R.id.row_tag_content).toString();
					carray.add(et.getText().toString());
					larray.add(et.getTag(R.id.row_tag_label).toString());
				}
				else{
					// Views without a label, and labelled views with empty text, are saved by the
					// view's plain tag as a single value.
					setSingleData(et.getTag().toString(), et.getText().toString());
				}
			}
			// When no labelled view has text, any existing list element is left as it was.
			if(larray != null && carray != null && cid != null){
				setDataArray(cid, carray, "label", larray);

			}
		}
	}

	public String getTabName() {
		return mTab.getName();
	}

	public Tab getTab(){
		return mTab;
	}

	public void setTab(Tab tab){
		mTab = tab;
	}

	/**
	 * A null id list or an unknown source changes nothing. The data argument is not used.
	 */
	public void setRelation(int source, ArrayList<String> ids, DataManager data){
		String prefix = null;
		if(ids == null)
			return;

		switch (source){
			case SOURCE_INTERNAL :
				prefix = "internal-";
				break;
			case SOURCE_ANDROID :
				prefix = "android-";
				break;
			default:
				return;
		}
		setDataArray(prefix + "related", ids, null, null);
	}

	/**
	 * An unknown source gives null rather than an empty list.
	 */
	public ArrayList<String> getRelated(int source){
		String prefix = null;

		switch (source){
			case SOURCE_INTERNAL :
				prefix = "internal-";
				break;
			case SOURCE_ANDROID :
				prefix = "android-";
				break;
			default:
				return null;
		}
		return getDataArray(prefix + "related");
	}

	public void setImages(ArrayList<String> imageList){
		setDataArray("images", imageList, null, null);
	}

	public ArrayList<String> getImages(){
		return getDataArray("images");
	}

	public	void	setSingleData(String cid, String value){
		try{
			// A missing element makes item(0) null, and the exception leads to creating and
			// appending a new element. Nothing is written to storage here.
			getContent().getElementsByTagName(cid).item(0).setTextContent(StringEscapeUtils.escapeHtml4(value));
		}
		catch(Exception e){
			Element val = mData.getDataDocument().createElement(cid);
			val.setTextContent(StringEscapeUtils.escapeHtml4(value));
			getContent().appendChild(val);
		}
	}

	/**
	 * The text is returned unescaped, as getDataArray gives it; a missing element gives "".
	 */
	public	String getSingleData(String cid){
		String s = "";
		try{
		s =	StringEscapeUtils.unescapeHtml4(getContent().getElementsByTagName(cid).item(0).getTextContent());
		}catch(Exception e){

		}
		return s;
	}

	/**
	 * Any existing element with this name is removed first, and an error there, such as no
	 * element, is ignored. array must not be null, since only DOMException is caught. A non-null
	 * attrName stores each item's type in that attribute.
	 */
	public void	setDataArray(String name, String attrName, ArrayList<NativeContact1.NativeContactData> array){
		Element rel;
		try{
			getContent().removeChild(getContent().getElementsByTagName(name).item(0));
		}catch(Exception e){
		}
		try{
			rel = mData.getDataDocument().createElement(name);
			Element relEntry;
			for(int i = 0; i < array.size(); i ++){
				 relEntry = mData.getDataDocument().createElement("entry");
				 relEntry.setTextContent(StringEscapeUtils.escapeHtml4(array.get(i).value));
				if(attrName != null)
					relEntry.setAttribute(attrName, StringEscapeUtils.escapeHtml4(array.get(i).type));
				rel.appendChild(relEntry);
			}
			getContent().appendChild(rel);
			mData.writeData();
		}
		catch(DOMException e){
			e.printStackTrace();
		}
	}

	/**
	 * When attrName is given, attrArray needs at least as many items as array, or the index lookup
	 * throws outside the caught DOMException.
	 */
	public void	setDataArray(String name, ArrayList<String> array, String attrName, ArrayList<String> attrArray){
		Element rel;
		try{
			getContent().removeChild(getContent().getElementsByTagName(name).item(0));
		}catch(Exception e){
		}
		try{
			rel = mData.getDataDocument().createElement(name);
			Element relEntry;
			for(int i = 0; i < array.size(); i ++){
				 relEntry = mData.getDataDocument().createElement("entry");
				 relEntry.setTextContent(StringEscapeUtils.escapeHtml4(array.get(i)));
				if(attrName != null)
					relEntry.setAttribute(attrName, StringEscapeUtils.escapeHtml4(attrArray.get(i)));
				rel.appendChild(relEntry);
			}
			getContent().appendChild(rel);
			mData.writeData();
		}
		catch(DOMException e){
			e.printStackTrace();
		}
	}

	/**
	 * An empty type disables label filtering, so every entry is returned.
	 */
	public ArrayList<String> getDataArray(String name){
		return getDataArrayByType(name, "");
	}

	/**
	 * Every entry needs the attrName attribute. The first entry without it ends the loop silently,
	 * leaving both output lists partly filled.
	 */
	public void	getDataArray(String name, String attrName, ArrayList<String> outContent, ArrayList<String> outAttr){
		Element rel;
		try{
			rel = (Element) getContent().getElementsByTagName(name).item(0);

			if(rel.getChildNodes().getLength() > 0){
				for(int i = 0; i < rel.getChildNodes().getLength(); i ++){
					outContent.add(StringEscapeUtils.unescapeHtml4(rel.getChildNodes().item(i).getTextContent()));
					outAttr.add(StringEscapeUtils.unescapeHtml4(rel.getChildNodes().item(i).getAttributes().getNamedItem(attrName).getTextContent()));
				}
			}
		}catch(Exception e){
		}
	}

	/**
	 * With type "work", entries labelled home "555" and work "777" give ["777"]. An entry with no
	 * label attribute throws and is skipped alone. A missing element gives an empty list, and only
	 * an outer failure gives null.
	 */
	public ArrayList<String> getDataArrayByType(String name, String type){
		Element rel;
		ArrayList<String> ids = new ArrayList<String>();
		try{
			rel = (Element) getContent().getElementsByTagName(name).item(0);

			if(rel != null && rel.hasChildNodes()){
				for(int i = 0; i < rel.getChildNodes().getLength(); i++){
					try{
						if(type.equals("") || rel.getChildNodes().item(i).getAttributes().getNamedItem("label").getTextContent().equals(type)){
							ids.add(StringEscapeUtils.unescapeHtml4(rel.getChildNodes().item(i).getTextContent()));
						}
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			ids = null;
		}
		return ids;
	}

	/**
	 * A duplicate address is ignored. writeData still runs even then, while a new address is
	 * already written through setLocations.
	 */
	public void	setLocation(String address){
		try{
			if(mLocations == null)
				mLocations = new ArrayList<String>();
			if(!mLocations.contains(address)){
				mLocations.add(address);
				setLocations();
			}
			mData.writeData();
		}
		catch(Exception e){

		}
	}

	/**
	 * Only the first equal address is removed, and the list is rewritten through setDataArray.
	 */
	public	void	removeLocation(String address){
		try{
			if(mLocations != null){
				mLocations.remove(address);
				setLocations();
			}
		}
		catch(Exception e){

		}
	}

	public	ArrayList<String> getLocations(){
		return getDataArray("locations");
	}

	private void setLocations(){
		setDataArray("locations", mLocations, null, null);
	}

	public	void	setAttachment(Context context, Uri uri){
		String	path = "";
		if(uri != null)
		{
			// Paths starting with "/external" are content Uris, which Utils turns into a file
			// path. Other paths are used as they are. A null Uri leaves "" and nothing is stored.
			path = uri.getPath();
			if(path.startsWith("/external"))
			{
				path = Utils.getFilePathFromUri(context, uri);
			}
		}
		if(!path.equals(""))
		{
			setAttachment(path);
			mData.writeData();
		}
	}

	public void	setAttachment(String filePath){
		try{
			if(mAttachments == null)
				mAttachments = new ArrayList<String>();
			// A path already attached is not added again.
			if(!mAttachments.contains(filePath)){
				mAttachments.add(filePath);
				setAttachments();
			}
		}
		catch(Exception e){

		}
	}

	public	void	removeAttachment(String filePath){
		try{
			if(mAttachments != null){
				mAttachments.remove(filePath);
				setAttachments();
			}
			// The same string is also removed from the locations, so a path stored as a location
			// goes as well.
			removeLocation(filePath);
		}
		catch(Exception e){

		}
	}

	public	ArrayList<String> getAttachments(){
		return getDataArray("attachments");
	}

	private void setAttachments(){
		setDataArray("attachments", mAttachments, null, null);
	}

	public String getDescription(){

		String s = "";
		try{
			// The form's "description" attribute names the content tag to show. When that
			// element's first child is an "entry", which means a list, only the first entry's text
			// is returned. A missing element throws, and "" is returned.
			String descriptionId = mForm.getAttribute("description");
			if(!descriptionId.equals("")){
				Node n = mContent.getElementsByTagName(descriptionId).item(0);
				if(n.hasChildNodes()){
					if(n.getChildNodes().item(0).getNodeName().equals("entry")){
						s = StringEscapeUtils.unescapeHtml4(n.getChildNodes().item(0).getTextContent());
					}
					else{
						s = StringEscapeUtils.unescapeHtml4(mContent.getElementsByTagName(descriptionId).item(0).getTextContent());
					}
				}
				else{
					s = StringEscapeUtils.unescapeHtml4(mContent.getElementsByTagName(descriptionId).item(0).getTextContent());
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return s;
	}

	public boolean isDescriptionPhone(){
		// True when the description content id contains "phone", for example "mobile_phone".
		return mForm.getAttribute("description").contains("phone");
	}

	public	NativeContact	toNative(){
		if(mTab.getTemplate().getTagName().equals("contact")){

		}
		return null;
	}

}
