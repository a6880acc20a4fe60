/*
 * Loads the app's XML stores into DOM documents: tab forms, record data, language labels and
 * templates. It builds Tab and Record objects from them and writes changes back to private app
 * files. Each document is read from the app's private files first and from bundled assets
 * otherwise, so a saved copy replaces the shipped one. Tab operations edit the forms, data and
 * label documents and save them at once, while new or imported records reach disk only when
 * writeData runs. The class also reads and writes Android contacts, keeps record photos in a
 * private folder, and zips everything into backups on external storage that it can restore.
 * Restoring and clearing locked tabs call initializeData again, which replaces every document and
 * every Tab, so objects obtained earlier belong to discarded documents.
 */
package com.raldedor.athome.data;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.RawContacts;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.raldedor.athome.R;
import com.raldedor.athome.util.PasswordUtils;
import com.raldedor.athome.util.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DataManager {
    private Context mContext;
    /**
     * baseForms holds the shipped tab list and customForms the tabs the user added. Each has a
     * root with a tabs element of tab children, and initializeTabs merges both into one list, base
     * tabs first.
     */
    private Document baseForms, customForms;
    /**
     * Record store: root, then a data element, then one child element per tab name, each holding
     * element nodes, one per record, identified by an id attribute holding a UUID.
     */
    private Document data;
    /**
     * baseLang is the file of the current language under lang/, reloaded by loadLanguage;
     * customLang holds labels for user-created tabs under a custom element and comes only from
     * custom_lang.xml or its asset.
     */
    private Document baseLang, customLang;
    /**
     * Template elements are looked up by tag name; tabs refer to one through their uses-template
     * attribute, and getTemplateList lists the root's element children.
     */
    private Document templates;
    private String mCurLanguage;
    /**
     * Every tab, deleted and locked ones included, in load order; addTab appends and
     * initializeData replaces the whole list.
     */
    private ArrayList<Tab> mTabsArray;
    /**
     * Rebuilt from scratch on every getActiveTabs call; the field only keeps the latest result.
     */
    private ArrayList<Tab> mActiveTabsList = null;
    /**
     * Built on the first getActiveTabLabels call and returned unchanged on later calls.
     */
    private ArrayList<String> mActiveTabLabelsArrayList = null;
    /**
     * Account types of the device's accounts, one entry per account, so a type can repeat;
     * getAndroidContactHeaders adds types it finds on raw contacts.
     */
    private ArrayList<String> mAccounts;
    private AssetManager mAssetManager;

    /**
     * Construction does all loading at once on the caller's thread: file or asset reads and
     * parsing, tab and record building, the language lookup and an account query.
     */
    public DataManager(Context context) {
        this.mContext = context;
        mAssetManager = mContext.getAssets();
        initializeData();
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Order matters: initializeTabs needs baseForms, customForms and templates, and
     * initializeRecords needs mTabsArray filled and the data document. The language document is
     * loaded last, since neither of those steps reads labels.
     */
    private void initializeData() {
        System.out.println("initialized Data");
        this.baseForms = loadXMLDocument("forms.xml");
        this.customForms = loadXMLDocument("custom_forms.xml");
        this.data = loadXMLDocument("data.xml");
        this.customLang = loadXMLDocument("custom_lang.xml");
        this.templates = loadXMLDocument("templates.xml");
        initializeTabs();
        initializeRecords();
        initializeLanguages();
        listNativeAccounts();
    }

    private void initializeLanguages() {
        SharedPreferences SP = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        // The "NULL" default marks an unset preference; loadLanguage turns it into english, so a
        // fresh install reads lang/english.xml.
        String lang = SP.getString("pref_language", "NULL");
        loadLanguage(lang);
    }

    public void loadLanguage(String lang) {
        // Any other value is used as the file name as given, for example a stored value of english
        // reads lang/english.xml. Only baseLang is reloaded; labels already cached by
        // getActiveTabLabels stay as they were.
        if (!lang.equals("NULL")) this.mCurLanguage = lang;
        else mCurLanguage = "english";
        this.baseLang = loadXMLDocument("lang/" + this.mCurLanguage + ".xml");
    }

    /**
     * Returns the parsed document, or null when neither source can be opened or the content does
     * not parse; the exception is printed in both cases.
     */
    private Document loadXMLDocument(String filename) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory
                    .newInstance();
            DocumentBuilder loader = factory.newDocumentBuilder();
            InputStream fis;
            try {
                // A copy in the app's private files, as written by writeXML, wins; openFileInput
                // throws when that file does not exist, which switches to the bundled asset of the
                // same name.
                fis = mContext.openFileInput(filename);
                System.out.println(mContext.getFilesDir().getAbsolutePath());
            } catch (Exception e1) {
                fis = mAssetManager.open(filename);
            }
            // The finally closes the stream whether parsing succeeds or throws, before the outer
            // catch turns a failure into null.
            try {
                return loader.parse(fis);
            } finally {
                fis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
            return null;
        }
    }

    /**
     * Builds one Tab per tab element across both form documents, indexing base tabs first.
     * Example: three base tabs and two custom tabs give length 5, and i = 3 reads
     * customTabs.item(0).
     */
    private void initializeTabs() {
        mTabsArray = new ArrayList<>();

        Element formElement = baseForms.getDocumentElement();
        NodeList tabs = ((Element) formElement.getElementsByTagName(
                "tabs").item(0)).getElementsByTagName("tab");

        formElement = customForms.getDocumentElement();
        NodeList customTabs = ((Element) formElement.getElementsByTagName(
                "tabs").item(0)).getElementsByTagName("tab");

        int basetabs = tabs.getLength();
        int length = basetabs + customTabs.getLength();

        for (int i = 0; i < length; i++) {
            Node item;
            if (i < basetabs)
                item = tabs.item(i);
            else
                item = customTabs.item(i - basetabs);

            String name = item.getAttributes().getNamedItem("name")
                    .getTextContent();
            boolean canMessage = false;
            Element template;
            // When the tab has no uses-template attribute, getNamedItem returns null and the call
            // throws, so the tab element itself serves as its template. Only the template named
            // contact turns messaging on.
            try {
                String templateName = item.getAttributes()
                        .getNamedItem("uses-template").getTextContent();
                Element templatesElement = templates.getDocumentElement();
                template = (Element) templatesElement.getElementsByTagName(
                        templateName).item(0);
                if (templateName.equals("contact"))
                    canMessage = true;
            } catch (Exception e) {
                template = (Element) item;
            }
            Tab currentTab = new Tab(name, template, this);
            currentTab.setMessage(canMessage);
            // Each optional attribute is read in its own try, so a missing one keeps the default:
            // empty icon name, not deleted, not importable, not locked. Only the exact string true
            // sets a flag.
            String iconName = "";
            try {
                iconName = item.getAttributes().getNamedItem("icon").getTextContent();
            } catch (Exception e) {
            }
            try {
                String deleted = item.getAttributes().getNamedItem("deleted").getTextContent();
                if (deleted.equals("true")) currentTab.setDeleted(true);
            } catch (Exception e) {
            }
            try {
                // can-import is read from the template element rather than the tab element, so
                // tabs that share a template agree on importing.
                String canImport = template.getAttributes().getNamedItem("can-import").getTextContent();
                if (canImport.equals("true")) currentTab.setImport(true);
            } catch (Exception e) {
            }
            try {
                String locked = item.getAttributes().getNamedItem("locked").getTextContent();
                if (locked.equals("true")) currentTab.setLocked(true);
            } catch (Exception e) {
            }
            currentTab.setIcon(iconName);
            mTabsArray.add(currentTab);
        }
    }

    /**
     * Attaches records to tabs by finding, under the data element, a child named after each tab. A
     * tab without such a child throws inside the try and simply gets no records, while the other
     * tabs still load.
     */
    private void initializeRecords() {
        Element recordsElement = (Element) data.getDocumentElement()
                .getElementsByTagName("data").item(0);
        for (int i = 0; i < mTabsArray.size(); i++) {
            try {
                NodeList recordsList = ((Element) recordsElement
                        .getElementsByTagName(mTabsArray.get(i).getName())
                        .item(0)).getElementsByTagName("element");
                // getAttribute gives an empty string for an absent includes-photo, so the flag
                // stays false; a null template throws and is caught with the same result.
                Boolean formHasPhoto = false;
                try {
                    if (mTabsArray.get(i).getTemplate()
                            .getAttribute("includes-photo").equals("true"))
                        formHasPhoto = true;
                } catch (Exception e) {
                }
                for (int j = 0; j < recordsList.getLength(); j++) {
                    Record r = new Record(this,
                            (Element) recordsList.item(j), mTabsArray.get(i)
                            .getTemplate(), mTabsArray.get(i), formHasPhoto);
                    mTabsArray.get(i).addRecord(r);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Each write method serializes one whole in-memory document over its private file, and the
     * next load prefers that copy to the asset.
     */
    public boolean writeData() {
        return writeXML(new DOMSource(this.data), "data.xml");
    }

    public boolean writeForms() {
        return writeXML(new DOMSource(this.customForms), "custom_forms.xml");
    }

    public boolean writeBaseForms() {
        return writeXML(new DOMSource(this.baseForms), "forms.xml");
    }

    public boolean writeLang() {
        return writeXML(new DOMSource(this.customLang), "custom_lang.xml");
    }

    /**
     * Uses an identity Transformer, so the DOM is written as it is. Every exception is swallowed,
     * and the false result is the only sign of failure.
     */
    private boolean writeXML(Source source, String file) {
        boolean success = false;
        try {
            FileOutputStream out = mContext.openFileOutput(file,
                    Context.MODE_PRIVATE);
            Result result = new StreamResult(out);
            Transformer xformer = TransformerFactory.newInstance()
                    .newTransformer();
            xformer.transform(source, result);
            out.close();
            success = true;
        } catch (Exception e) {
        }
        return success;
    }

    /**
     * Linear search over every tab, deleted ones included, by exact name; returns null when none
     * matches.
     */
    public Tab getTabByName(String tabname) {
        for (int i = 0; i < mTabsArray.size(); i++) {
            if (mTabsArray.get(i).getName().equals(tabname))
                return mTabsArray.get(i);
        }
        return null;
    }

    /**
     * Creates an empty record element with a fresh UUID under the tab's container in the data
     * document and registers it on the tab. Nothing is written to disk here; callers save with
     * writeData, as convertNativeContactsToRecords does after filling the record. Returns null if
     * any step throws.
     */
    public Record addRecord(Tab tab) {
        try {
            String tabname = tab.getName();
            // create a unique key and store it as an attribute of the new node
            Element recordElement = data.createElement("element");
            Attr id = data.createAttribute("id");
            String uniqueKey = UUID.randomUUID().toString();
            id.setValue(uniqueKey);
            recordElement.setAttributeNode(id);

            // check whether the tab already has nodes, if not, create one
            Element tabsElement = (Element) data.getDocumentElement()
                    .getElementsByTagName("data").item(0);
            Element tabElement;
            try {
                tabElement = (Element) tabsElement.getElementsByTagName(
                        tabname).item(0);
                // A tab added before any record has a container from addTab, but one missing from
                // data.xml gets a new container appended under the data element here.
                if (tabElement == null) {
                    tabElement = data.createElement(tabname);
                    tabsElement.appendChild(tabElement);
                }
            } catch (Exception e) {
                tabElement = data.createElement(tabname);
                tabsElement.appendChild(tabElement);
            }
            tabElement.appendChild(recordElement);
            Element form = tab.getTemplate();
            // The photo flag is false here whatever the template's includes-photo says, unlike
            // records built in initializeRecords.
            Record record = new Record(this, recordElement, form, tab, false);
            tab.addRecord(record);
            return record;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The record's element must be a direct child of the tab's container. The photo file, the
     * tab's list and the saved data file are updated in that order, so the deletion is on disk
     * when the method returns.
     */
    public void deleteRecord(Tab tab, Record r) {
        Element tabsElement = (Element) data.getDocumentElement()
                .getElementsByTagName("data").item(0);
        Element tabElement = (Element) tabsElement.getElementsByTagName(
                tab.getName()).item(0);
        tabElement.removeChild(r.getContent());
        r.deletePhoto();
        tab.removeRecord(r);
        writeData();

    }

    /**
     * Creates a user tab in three stores, each saved at once: a tab entry in custom_forms.xml, an
     * empty record container in data.xml and the display label in custom_lang.xml. The in-memory
     * Tab is added last, after the files are written.
     */
    public void addTab(String tabname, String template) {
        try {
            // The stored name is a random 8-character tag, one letter and then seven letters or
            // digits. It always starts with a letter, so it is a valid XML element name, which the
            // data and label documents need because they use it as a tag. The user's text appears
            // only in the label.
            String tag = RandomStringUtils.randomAlphabetic(1)
                    + RandomStringUtils.randomAlphanumeric(7);

            Element newtab = customForms.createElement("tab");
            Element tabsElement = (Element) customForms
                    .getDocumentElement().getElementsByTagName("tabs")
                    .item(0);
            newtab.setAttribute("name", tag);
            newtab.setAttribute("uses-template", template);
            newtab.setAttribute("icon", "custom");
            tabsElement.appendChild(newtab);
            writeForms();

            Element newData = data.createElement(tag);
            Element dataTabsElement = (Element) data.getDocumentElement()
                    .getElementsByTagName("data").item(0);
            dataTabsElement.appendChild(newData);
            writeData();

            Element customTabsElement = (Element) ((Element) customLang
                    .getDocumentElement()
                    .getElementsByTagName("custom").item(0))
                    .getElementsByTagName("tabs").item(0);
            Element newTabLabel = customLang.createElement(tag);
            // The label is HTML-escaped here and unescaped in getLabelbyLanguage, so characters
            // such as < or & come back unchanged.
            newTabLabel.setTextContent(StringEscapeUtils.escapeHtml4(tabname));
            customTabsElement.appendChild(newTabLabel);
            writeLang();

            Element templatesElement = templates.getDocumentElement();
            Element templ = (Element) templatesElement
                    .getElementsByTagName(template).item(0);
            // The in-memory tab goes by the tag that was written to the files, as initializeTabs
            // would read it back.
            Tab newTab = new Tab(tag, templ, this);
            // The same flags are set as initializeTabs would set on the next load: custom icon,
            // messaging for the contact template and import from the template's can-import
            // attribute.
            newTab.setIcon("custom");
            newTab.setMessage(template.equals("contact"));
            newTab.setImport(templ.getAttribute("can-import").equals("true"));
            mTabsArray.add(newTab);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the attribute to the tab of that name in both form documents and saves each. A tab
     * is defined in one of them, so the other pass matches nothing. Each pass has its own try, so
     * a failure in one does not stop the other.
     */
    private void setTabAttribute(String tabname, String attr, String value) {
        try {
            Element rootElement = customForms.getDocumentElement();
            setTabXMLAttribute(tabname, attr, value, rootElement);
            writeForms();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Element rootElement = baseForms.getDocumentElement();
            setTabXMLAttribute(tabname, attr, value, rootElement);
            writeBaseForms();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only tab elements under the first tabs element are searched, by their name attribute; with
     * no match nothing changes.
     */
    private void setTabXMLAttribute(String tabname, String attr, String value,
                                    Element rootElement) {
        NodeList tabs = ((Element) rootElement.getElementsByTagName("tabs")
                .item(0)).getElementsByTagName("tab");
        for (int i = 0; i < tabs.getLength(); i++) {
            if (!tabs.item(i).toString().equals("#text")) {
                Element tabElement = (Element) tabs.item(i);
                if (tabElement.getAttribute("name").equals(tabname))
                    tabElement.setAttribute(attr, value);
            }
        }
    }

    private String getTabAttribute(String attr) {
        return null;
    }

    /**
     * Deletion only sets a flag: the tab stays in mTabsArray and its records stay in data.xml,
     * while getActiveTabs leaves it out. undeleteTab clears the same flag.
     */
    public void deleteTab(Tab tab) {
        try {
            setTabAttribute(tab.getName(), "deleted", "true");
            tab.setDeleted(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void undeleteTab(Tab tab) {
        try {
            setTabAttribute(tab.getName(), "deleted", "false");
            tab.setDeleted(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void purgeTab(Tab tab) {
    }

    /**
     * Returns a new list of the non-deleted tabs in mTabsArray order.
     */
    public ArrayList<Tab> getActiveTabs() {
        mActiveTabsList = new ArrayList<>();
        for (int i = 0; i < mTabsArray.size(); i++)
            if (!mTabsArray.get(i).isDeleted())
                mActiveTabsList.add(mTabsArray.get(i));
        return mActiveTabsList;
    }

    /**
     * Labels are looked up under the tabs type for each active tab. After the first call the same
     * list is returned, so later deletes, new tabs or language changes do not show in it.
     */
    public ArrayList<String> getActiveTabLabels() {
        if (mActiveTabLabelsArrayList == null) {
            mActiveTabLabelsArrayList = new ArrayList<>();
            for (int i = 0; i < getActiveTabs().size(); i++)
                mActiveTabLabelsArrayList.add(getLabel(getActiveTabs().get(i)
                        .getName(), "tabs"));
        }
        return mActiveTabLabelsArrayList;
    }

    /**
     * Filters mTabsArray by the locked flag; deleted tabs are included if locked.
     */
    public ArrayList<Tab> getLockedTabs() {
        ArrayList<Tab> lockedTabList = new ArrayList<>();
        for (int i = 0; i < mTabsArray.size(); i++)
            if (mTabsArray.get(i).isLocked())
                lockedTabList.add(mTabsArray.get(i));
        return lockedTabList;
    }

    /**
     * Empties every locked tab, saves the data document, then reloads everything from disk through
     * initializeData. The reload replaces mTabsArray, so callers must fetch their tabs again
     * afterwards.
     */
    public void clearLockedTabs() {
        ArrayList<Tab> lockedTabs = getLockedTabs();
        for (Tab t : lockedTabs) {
            clearTab(t);
        }
        writeData();
        initializeData();
    }

    /**
     * Clears the tab's records in memory and saves locked=false to the form files through
     * unlockTab. It then removes the tab's whole container from the data document but does not
     * save; clearLockedTabs saves after all tabs are cleared. A failure to find or remove the
     * container is ignored.
     */
    public void clearTab(Tab tab) {
        tab.clearRecords();
        unlockTab(tab);
        Element tabsElement = (Element) data.getDocumentElement()
                .getElementsByTagName("data").item(0);
        try {
            Element tabElement = (Element) tabsElement.getElementsByTagName(
                    tab.getName()).item(0);
            tabsElement.removeChild(tabElement);
        } catch (Exception e) {
        }
    }

    public Document getDataDocument() {
        return data;
    }

    /**
     * Tries the current language first, then the custom labels, and returns the key itself when
     * both lookups fail. A key missing from the language file leaves a null element, whose
     * dereference throws and moves the lookup to the custom document.
     */
    public String getLabel(String name, String type) {
        try {
            name = getLabelbyLanguage(name, type, getLanguage());
        } catch (Exception e) {
            try {
                name = getLabelbyLanguage(name, type, "custom");
            } catch (Exception e1) {
            }
        }
        return name;
    }

    /**
     * Path: root, then an element named after the language (or custom), then labels, then the type
     * element such as tabs, templates or notifications, then an element named after the key. Its
     * text is HTML-unescaped. Any missing step gives a null and a NullPointerException, which
     * getLabel relies on.
     */
    private String getLabelbyLanguage(String name, String type, String lang) {
        Element rootElement;
        if (lang.equals("custom"))
            rootElement = customLang.getDocumentElement();
        else
            rootElement = baseLang.getDocumentElement();

        Element labelsElement = (Element) ((Element) rootElement
                .getElementsByTagName(lang).item(0))
                .getElementsByTagName("labels").item(0);

        Element tabsElement = (Element) labelsElement.getElementsByTagName(
                type).item(0);
        Element nameElement = (Element) tabsElement.getElementsByTagName(name)
                .item(0);
        return StringEscapeUtils
                .unescapeHtml4(nameElement.getTextContent());
    }

    public String getLanguage() {
        return mCurLanguage;
    }

    /**
     * Sets only the name; unlike loadLanguage it does not reload baseLang, so labels keep coming
     * from the previous file.
     */
    public void setLanguage(String lang) {
        mCurLanguage = lang;
    }

    /**
     * Falls back in two steps: icons/categories/<id>.png, then icons/categories/default.png, then
     * the launcher icon resource. For example, the custom icon name given by addTab reads
     * icons/categories/custom.png.
     */
    public Drawable getIconDrawable(String iconId) {
        Drawable icon;
        try {
            icon = Drawable.createFromStream(
                    mContext.getAssets().open(
                            "icons/categories/" + iconId + ".png"), null);
        } catch (Exception e) {
            try {
                icon = Drawable.createFromStream(
                        mContext.getAssets().open(
                                "icons/categories/default.png"), null);
            } catch (IOException e1) {
                icon = mContext.getResources().getDrawable(
                        R.drawable.ic_launcher);
            }

        }
        return icon;
    }

    /**
     * Like deleteTab, locking saves the attribute to the form files and sets the in-memory flag;
     * clearLockedTabs and getLockedTabs act on that flag.
     */
    public void lockTab(Tab tab) {
        try {
            setTabAttribute(tab.getName(), "locked", "true");
            tab.setLocked(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void unlockTab(Tab tab) {
        try {
            setTabAttribute(tab.getName(), "locked", "false");
            tab.setLocked(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces mAccounts with the type of each device account, one entry per account.
     */
    public void listNativeAccounts() {
        AccountManager am = AccountManager.get(mContext);
        Account[] accounts = am.getAccounts();
        AccountManager.get(mContext).getAuthenticatorTypes();

        mAccounts = new ArrayList<>();
        for (int i = 0; i < accounts.length; i++) {
            mAccounts.add(accounts[i].type);
        }
    }

    public ArrayList<String> getNativeAccounts() {
        return this.mAccounts;
    }

    /**
     * Reads every raw contact row not flagged deleted and returns its aggregate contact id,
     * primary display name and account type. CONTACT_ID is the aggregate id, so a person merged
     * from several raw contacts appears once per raw contact.
     */
    public ArrayList<NativeContact> getAndroidContactHeaders() {
        ContentResolver cr = mContext.getContentResolver();
        Cursor cur = cr.query(RawContacts.CONTENT_URI, null, null, null, null);
        ArrayList<NativeContact> contactsArray = new ArrayList<>();
        while (cur.moveToNext()) {
            int deleted = (cur.getInt(cur.getColumnIndex(RawContacts.DELETED)));
            if (deleted == 0) {
                String id = cur.getString(cur
                        .getColumnIndex(RawContacts.CONTACT_ID));
                String name = cur.getString(cur
                        .getColumnIndex(RawContacts.DISPLAY_NAME_PRIMARY));
                String account = cur.getString(cur
                        .getColumnIndex(RawContacts.ACCOUNT_TYPE));
                // Side effect: account types seen here and not yet known are added to mAccounts,
                // the empty string excepted.
                if (mAccounts.indexOf(account) == -1 && !"".equals(account)) {
                    mAccounts.add(account);
                }
                NativeContact nc = new NativeContact(id, name, account);
                contactsArray.add(nc);
            }
        }
        cur.close();
        return contactsArray;
    }

    public NativeContact getNativeContactDetail(String id) {

        return null;
    }

    /**
     * Null selection and arguments match every aggregated contact.
     */
    public ArrayList<NativeContact> getAndroidContacts() {
        return retrieveAndroidContacts(null, null);
    }

    /**
     * Builds new Record objects from the data document instead of reusing those held by the tabs,
     * keeping the ones whose id is in internalIds. The per-tab steps and the photo flag match
     * initializeRecords.
     */
    public ArrayList<Record> getInternalRecordsbyId(ArrayList<String> internalIds) {
        Element recordsElement = (Element) data.getDocumentElement()
                .getElementsByTagName("data").item(0);
        ArrayList<Record> returnList = new ArrayList<>();
        for (int i = 0; i < mTabsArray.size(); i++) {
            try {
                NodeList recordsList = ((Element) recordsElement
                        .getElementsByTagName(mTabsArray.get(i).getName())
                        .item(0)).getElementsByTagName("element");
                Boolean formHasPhoto = false;
                try {
                    if (mTabsArray.get(i).getTemplate()
                            .getAttribute("includes-photo").equals("true"))
                        formHasPhoto = true;
                } catch (Exception e) {
                }
                for (int j = 0; j < recordsList.getLength(); j++) {
                    Record r = new Record(this,
                            (Element) recordsList.item(j), mTabsArray.get(i)
                            .getTemplate(), mTabsArray.get(i), formHasPhoto);
                    if (internalIds.contains(r.getId()))
                        returnList.add(r);
                }
            } catch (Exception e) {
            }
        }
        return returnList;
    }

    /**
     * Builds one "_id=?" term per id joined by OR, with the ids bound in the same order. Example:
     * three ids give "_id=? OR _id=? OR _id=?". Null or empty input returns null rather than an
     * empty list.
     */
    public ArrayList<NativeContact> getAndroidContactsbyId(
            ArrayList<String> ids) {
        String where = "";
        if (ids != null && ids.size() > 0) {
            for (int i = 0; i < ids.size(); i++) {
                where += ContactsContract.Contacts._ID + "=?";
                if (i < ids.size() - 1)
                    where += " OR ";
            }
            String[] whereParameters = ids.toArray(new String[ids.size()]);
            return retrieveAndroidContacts(where, whereParameters);
        } else {
            return null;
        }
    }

    /**
     * Same pattern as getAndroidContactsbyId, matching DISPLAY_NAME exactly through bound
     * arguments.
     */
    public ArrayList<NativeContact> getAndroidContactsbyName(
            ArrayList<String> names) {
        String where = "";
        if (names != null && names.size() > 0) {
            for (int i = 0; i < names.size(); i++) {
                where += ContactsContract.Contacts.DISPLAY_NAME + "=?";
                if (i < names.size() - 1)
                    where += " OR ";
            }
            String[] whereParameters = names.toArray(new String[names.size()]);
            return retrieveAndroidContacts(where, whereParameters);
        } else {
            return null;
        }

    }

    /**
     * Same selection as getAndroidContactsbyId, producing the detailed NativeContact1 objects used
     * for import.
     */
    public ArrayList<NativeContact1> getAndroidContactsForImportbyId(
            ArrayList<String> ids) {
        String where = "";
        if (ids != null && ids.size() > 0) {
            for (int i = 0; i < ids.size(); i++) {
                where += ContactsContract.Contacts._ID + "=?";
                if (i < ids.size() - 1)
                    where += " OR ";
            }
            String[] whereParameters = ids.toArray(new String[ids.size()]);
            return retrieveAndroidContactsForImport(where, whereParameters);
        } else {
            return null;
        }
    }

    /**
     * For each matching contact, runs separate queries for the structured name, phones, emails,
     * postal addresses, websites, a note and a photo row. Provider type codes are mapped onto the
     * app's labels, which exportContact maps back.
     */
    private ArrayList<NativeContact1> retrieveAndroidContactsForImport(
            String where, String[] whereParameters) {
        ContentResolver cr = mContext.getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null,
                where, whereParameters, null);
        ArrayList<NativeContact1> contactsArray = new ArrayList<>();
        while (cur.moveToNext()) {
            String id = cur.getString(cur
                    .getColumnIndex(ContactsContract.Contacts._ID));
            String name = cur
                    .getString(cur
                            .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            NativeContact1 nc = new NativeContact1(id);

            // GET NAME
            String whereName = ContactsContract.Data.MIMETYPE + " = ? AND "
                    + ContactsContract.Data.CONTACT_ID + " = ?";
            String[] whereNameParams = new String[]{
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                    id};
            // Name rows are sorted by given name, and each row is passed to setStructuredName in
            // turn.
            Cursor nameCur = cr.query(ContactsContract.Data.CONTENT_URI, null,
                    whereName, whereNameParams,
                    ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);

            while (nameCur.moveToNext()) {
                String prefix = nameCur
                        .getString(nameCur
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX));
                String given = nameCur
                        .getString(nameCur
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                String family = nameCur
                        .getString(nameCur
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                String display = nameCur
                        .getString(nameCur
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
                nc.setStructuredName(display, given, family, prefix, null, null);
            }
            nameCur.close();

            // GET PHONES
            Cursor pCur = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID
                    + " = ?", new String[]{id}, null);
            while (pCur.moveToNext()) {
                String phone = pCur.getString(pCur
                        .getColumnIndex(Phone.NUMBER));
                String type;
                // The type column is read as a string and parsed. Home and any code without a case
                // give phone, both fax kinds give fax, mobile and work mobile give mobile, and
                // work stays work.
                int typeint = Integer
                        .parseInt(pCur.getString(pCur.getColumnIndex(Phone.TYPE)));
                switch (typeint) {
                    case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                        type = "phone";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                        type = "work";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                        type = "fax";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                        type = "fax";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                        type = "mobile";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                        type = "mobile";
                        break;
                    default:
                        type = "phone";
                }
                nc.addPhone(phone, type);
            }
            pCur.close();

            // GET EMAILS
            Cursor emailCur = cr.query(Email.CONTENT_URI, null,
                    Email.CONTACT_ID + " = ?", new String[]{id}, null);
            while (emailCur.moveToNext()) {
                String email = emailCur.getString(emailCur
                        .getColumnIndex(Email.DATA));
                int typeint = Integer.parseInt(emailCur
                        .getString(emailCur.getColumnIndex(Email.TYPE)));
                String type;
                // Email types: home becomes main, work stays work, anything else becomes other.
                switch (typeint) {
                    case Email.TYPE_HOME:
                        type = "main";
                        break;
                    case Email.TYPE_WORK:
                        type = "work";
                        break;
                    default:
                        type = "other";
                        break;
                }
                nc.addEmail(email, type);
            }
            emailCur.close();

            // GET ADDRESSES
            where = ContactsContract.Data.CONTACT_ID + " = ? AND "
                    + ContactsContract.Data.MIMETYPE + " = ?";
            // The where argument is reused for the per-contact data queries; the outer cursor was
            // opened with the caller's selection before the loop, so this does not change which
            // contacts are visited.
            String[] whereParamsAddress = new String[]{
                    id,
                    ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};
            Cursor addrCur = cr.query(ContactsContract.Data.CONTENT_URI, null,
                    where, whereParamsAddress, null);
            while (addrCur.moveToNext()) {
                String address = addrCur
                        .getString(addrCur
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
                int typetemp = addrCur
                        .getInt(addrCur
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
                String type;
                // Postal types map the same way as emails: home to main, work to work, others to
                // other.
                switch (typetemp) {
                    case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
                        type = "main";
                        break;
                    case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER:
                        type = "other";
                        break;
                    case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
                        type = "work";
                        break;
                    default:
                        type = "other";
                        break;
                }
                nc.addAddress(address, type);
            }
            addrCur.close();

            // GET URLS
            where = ContactsContract.Data.CONTACT_ID + " = ? AND "
                    + ContactsContract.Data.MIMETYPE + " = ?";
            String[] whereParamsUrl = new String[]{
                    id,
                    ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE};
            Cursor urlCur = cr.query(ContactsContract.Data.CONTENT_URI, null,
                    where, whereParamsUrl, null);
            while (urlCur.moveToNext()) {
                String url = urlCur
                        .getString(urlCur
                                .getColumnIndex(ContactsContract.CommonDataKinds.Website.URL));
                // Every website gets the other label, since no website type is read.
                nc.addURL(url, "other");
            }
            urlCur.close();

            // GET NOTES
            where = ContactsContract.Data.CONTACT_ID + " = ? AND "
                    + ContactsContract.Data.MIMETYPE + " = ?";
            String[] whereParamsNote = new String[]{
                    id,
                    ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE};
            Cursor noteCur = cr.query(ContactsContract.Data.CONTENT_URI, null,
                    where, whereParamsNote, null);
            // Only the first note row is read, and an empty note is not added.
            if (noteCur.moveToFirst()) {
                String note = noteCur
                        .getString(noteCur
                                .getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
                if (note.length() > 0)
                    nc.addNote(note);
            }
            noteCur.close();

            // This only checks that a photo row exists; the value stored is the contact's URI,
            // which convertNativeContactsToRecords later passes to openContactPhotoInputStream to
            // read the image.
            try {
                Cursor photoCur = mContext
                        .getContentResolver()
                        .query(ContactsContract.Data.CONTENT_URI,
                                null,
                                ContactsContract.Data.CONTACT_ID
                                        + "="
                                        + id
                                        + " AND "
                                        + ContactsContract.Data.MIMETYPE
                                        + "='"
                                        + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
                                        + "'", null, null);
                if (photoCur != null) {
                    if (!photoCur.moveToFirst()) {
                        photoCur.close();
                    } else {
                        Uri person = ContentUris.withAppendedId(
                                ContactsContract.Contacts.CONTENT_URI,
                                Long.parseLong(id));
                        nc.setPhoto(person);
                    }
                }
                photoCur.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            contactsArray.add(nc);
        }
        cur.close();
        return contactsArray;
    }

    /**
     * Lighter form of the contact reading used for matching and listing: id, display name, phones,
     * emails and the same photo check as the import path.
     */
    private ArrayList<NativeContact> retrieveAndroidContacts(String where,
                                                             String[] whereParameters) {
        ContentResolver cr = mContext.getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null,
                where, whereParameters, null);
        ArrayList<NativeContact> contactsArray = new ArrayList<>();
        while (cur.moveToNext()) {
            String id = cur.getString(cur
                    .getColumnIndex(ContactsContract.Contacts._ID));
            String name = cur
                    .getString(cur
                            .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            NativeContact nc = new NativeContact(id, name);

            Cursor pCur = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID
                    + " = ?", new String[]{id}, null);
            while (pCur.moveToNext()) {
                String phone = pCur.getString(pCur
                        .getColumnIndex(Phone.NUMBER));
                int type = Integer
                        .parseInt(pCur.getString(pCur.getColumnIndex(Phone.TYPE)));
                nc.addPhone(phone);
                // A mobile or work-mobile number goes into both the phone list and the mobile
                // list.
                if (type == Phone.TYPE_MOBILE || type == Phone.TYPE_WORK_MOBILE)
                    nc.addMobile(phone);
            }
            pCur.close();

            Cursor emailCur = cr.query(Email.CONTENT_URI, null,
                    Email.CONTACT_ID + " = ?", new String[]{id}, null);
            while (emailCur.moveToNext()) {
                // This would allow you get several email addresses
                String email = emailCur.getString(emailCur
                        .getColumnIndex(Email.DATA));
                nc.addEmail(email);
            }
            emailCur.close();

            try {
                Cursor photoCur = mContext
                        .getContentResolver()
                        .query(ContactsContract.Data.CONTENT_URI,
                                null,
                                ContactsContract.Data.CONTACT_ID
                                        + "="
                                        + id
                                        + " AND "
                                        + ContactsContract.Data.MIMETYPE
                                        + "='"
                                        + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
                                        + "'", null, null);
                if (photoCur != null) {
                    if (!photoCur.moveToFirst()) {
                        photoCur.close();
                    } else {
                        Uri person = ContentUris.withAppendedId(
                                ContactsContract.Contacts.CONTENT_URI,
                                Long.parseLong(id));
                        nc.setPhoto(person);
                    }
                }
                photoCur.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            contactsArray.add(nc);
        }
        cur.close();
        return contactsArray;
    }

    /**
     * Import runs in two passes: read the chosen contacts with all details, then turn each one
     * into a new record on the tab. Any exception, including the one a null or empty id list leads
     * to, is only printed.
     */
    public void importContacts(Tab tab, ArrayList<String> ids) {
        try {
            ArrayList<NativeContact1> ncs = getAndroidContactsForImportbyId(ids);
            convertNativeContactsToRecords(tab, ncs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each contact gets a new record from addRecord, then its photo, then its field values. The
     * tab's import form lists entry elements whose pair-android attribute names a contact field
     * and whose value attribute names the record field to fill.
     */
    public void convertNativeContactsToRecords(Tab tab,
                                               ArrayList<? extends NativeContact1> ncs) {
        for (NativeContact1 nc : ncs) {
            Record r = addRecord(tab);
            try {
                // Photo failures are printed and leave the record without a photo; the field
                // import below still runs.
                InputStream photo_stream = ContactsContract.Contacts
                        .openContactPhotoInputStream(
                                mContext.getContentResolver(), nc.getPhoto());
                BufferedInputStream buf = new BufferedInputStream(photo_stream);
                Bitmap bitmap = BitmapFactory.decodeStream(buf);
                r.setPhoto(bitmap);
                buf.close();
                photo_stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                NodeList imports = r.getImportForm().getElementsByTagName(
                        "entry");
                for (int i = 0; i < imports.getLength(); i++) {
                    // Each entry has its own try, so an entry missing pair-android or value is
                    // printed and the next entry still runs.
                    try {
                        String source = imports.item(i).getAttributes()
                                .getNamedItem("pair-android").getTextContent();
                        // Without a structured name, the display name goes into the field paired
                        // with familyName, and continue skips the list fields for that entry. With
                        // one, prefix, given and family names go to their own fields.
                        if (nc.getStructuredName() == null) {
                            if (source.equals("familyName")) {
                                r.setSingleData(
                                        imports.item(i).getAttributes()
                                                .getNamedItem("value")
                                                .getTextContent(), nc.getName());
                                continue;
                            }
                        } else {
                            if (source.equals("prefix"))
                                r.setSingleData(
                                        imports.item(i).getAttributes()
                                                .getNamedItem("value")
                                                .getTextContent(),
                                        nc.getStructuredName().prefix);
                            else if (source.equals("givenName"))
                                r.setSingleData(
                                        imports.item(i).getAttributes()
                                                .getNamedItem("value")
                                                .getTextContent(),
                                        nc.getStructuredName().givenName);
                            else if (source.equals("familyName"))
                                r.setSingleData(
                                        imports.item(i).getAttributes()
                                                .getNamedItem("value")
                                                .getTextContent(),
                                        nc.getStructuredName().familyName);
                        }
                        // List fields are stored under the label key, so each value keeps the type
                        // label set during retrieval, such as mobile or work.
                        if (source.equals("phones"))
                            r.setDataArray(imports.item(i).getAttributes()
                                    .getNamedItem("value").getTextContent(),
                                    "label", nc.getPhones());
                        else if (source.equals("email"))
                            r.setDataArray(imports.item(i).getAttributes()
                                    .getNamedItem("value").getTextContent(),
                                    "label", nc.getEmails());
                        else if (source.equals("birthdate")) {
                        } else if (source.equals("address"))
                            r.setDataArray(imports.item(i).getAttributes()
                                    .getNamedItem("value").getTextContent(),
                                    "label", nc.getAddresses());
                        else if (source.equals("url"))
                            r.setDataArray(imports.item(i).getAttributes()
                                    .getNamedItem("value").getTextContent(),
                                    "label", nc.getUrls());
                        else if (source.equals("notes"))
                            r.setSingleData(
                                    imports.item(i).getAttributes()
                                            .getNamedItem("value")
                                            .getTextContent(), nc.getNote());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The data document is saved once per contact, after all its fields are set.
                writeData();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * The record's toString supplies the display name used to skip records that already exist in
     * the contacts provider.
     */
    public void exportContacts(ArrayList<Record> records) {
        for (Record r : records) {
            String name = r.toString();
            if (!checkForNativeContactByName(name)) {
                exportContact(r);
            }
        }
    }

    /**
     * Queries contacts whose DISPLAY_NAME equals the name and confirms with an exact equals. The
     * list passed has one element, so getAndroidContactsbyName takes its query branch and returns
     * a list, not null.
     */
    private boolean checkForNativeContactByName(String name) {
        boolean found = false;
        ArrayList<String> namesArray = new ArrayList<>();
        namesArray.add(name);
        ArrayList<NativeContact> ncs = getAndroidContactsbyName(namesArray);
        for (NativeContact n : ncs) {
            if (n.getName().equals(name)) {
                found = true;
                break;
            }
        }
        return found;

    }

    /**
     * Builds one batch: a raw-contact insert first, then data rows that point back to it. The name
     * check is repeated here, so calling this directly also skips names already present.
     */
    public void exportContact(Record record) {
        if (!checkForNativeContactByName(record.toString())) {
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newInsert(ContactsContract.RawContacts.CONTENT_URI);
            // Null account type and name create a raw contact not attached to any account.
            builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null);
            builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null);
            ops.add(builder.build());
            String title = record.getSingleData("title");
            String firstName = record.getSingleData("givenName");
            String lastName = record.getSingleData("lastName");
            builder = ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI);
            // Back reference 0 fills RAW_CONTACT_ID with the id returned by the first operation in
            // ops, so the raw-contact insert must stay at index 0 and every data row must be added
            // after it.
            builder.withValueBackReference(
                    ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                    0);
            builder.withValue(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            builder.withValue(
                    ContactsContract.CommonDataKinds.StructuredName.PREFIX,
                    title);
            builder.withValue(
                    ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                    lastName);
            builder.withValue(
                    ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                    firstName);
            ops.add(builder.build());

            ArrayList<String> phones = new ArrayList<>();
            ArrayList<String> types = new ArrayList<>();
            // getDataArray fills the two lists in parallel, so phones.get(i) pairs with
            // types.get(i).
            record.getDataArray("phones", "label", phones, types);
            for (int i = 0; i < phones.size(); i++) {
                String p = phones.get(i);
                String t = types.get(i);
                builder = ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI);
                builder.withValueBackReference(
                        ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                        0);
                builder.withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                builder.withValue(
                        ContactsContract.CommonDataKinds.Phone.NUMBER, p);

                // Reverse of the import mapping: phone to home, mobile to mobile, work to work,
                // fax to work fax, anything else to other. A home fax imported as fax therefore
                // comes back as a work fax.
                int type_id = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
                if (t.equals("phone"))
                    type_id = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
                else if (t.equals("mobile"))
                    type_id = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
                else if (t.equals("work"))
                    type_id = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
                else if (t.equals("fax"))
                    type_id = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
                builder.withValue(
                        ContactsContract.CommonDataKinds.Phone.TYPE, type_id);

                ops.add(builder.build());
            }

            ArrayList<String> emails = new ArrayList<>();
            ArrayList<String> emailTypes = new ArrayList<>();
            record.getDataArray("email", "label", emails, emailTypes);
            for (int i = 0; i < emails.size(); i++) {
                String e = emails.get(i);
                String t = emailTypes.get(i);
                builder = ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI);
                builder.withValueBackReference(
                        ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID,
                        0);
                builder.withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                builder.withValue(
                        ContactsContract.CommonDataKinds.Email.ADDRESS, e);
                // Email labels: main to home, work to work, anything else to other, the reverse of
                // the import mapping.
                int type_id = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
                if (t.equals("main"))
                    type_id = ContactsContract.CommonDataKinds.Email.TYPE_HOME;
                else if (t.equals("work"))
                    type_id = ContactsContract.CommonDataKinds.Email.TYPE_WORK;
                builder.withValue(
                        ContactsContract.CommonDataKinds.Email.TYPE, type_id);
                ops.add(builder.build());
            }

            ArrayList<String> addresses = new ArrayList<>();
            ArrayList<String> addressTypes = new ArrayList<>();
            record.getDataArray("address", "label", addresses, addressTypes);
            for (int i = 0; i < addresses.size(); i++) {
                String e = addresses.get(i);
                String t = addressTypes.get(i);
                builder = ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI);
                builder.withValueBackReference(
                        ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID,
                        0);
                builder.withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
                builder.withValue(
                        ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
                        e);
                int type_id = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
                if (t.equals("main"))
                    type_id = ContactsContract.CommonDataKinds.Email.TYPE_HOME;
                else if (t.equals("work"))
                    type_id = ContactsContract.CommonDataKinds.Email.TYPE_WORK;
                builder.withValue(
                        ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                        type_id);
                ops.add(builder.build());
            }
            // All inserts go to the provider in one applyBatch call on the contacts authority; an
            // exception is only printed.
            try {
                ContentProviderResult[] res = mContext
                        .getContentResolver()
                        .applyBatch(
                                ContactsContract.AUTHORITY,
                                ops);
                if (res != null && res[0] != null)
                    res[0].uri.getPath().substring("/raw_contacts/".length());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Photos live in <dir>/<name> under Context.getDir("files"), a private folder apart from the
     * one openFileOutput writes to. Returns null when the file is missing or cannot be decoded.
     */
    public Bitmap getPhoto(String dir, String name) {
        Bitmap bitmap = null;
        try {
            File mainDir = mContext.getDir("files", Context.MODE_PRIVATE);
            File tabDir = new File(mainDir, dir);
            File imageFile = new File(tabDir, name);
            bitmap = BitmapFactory.decodeFile(imageFile.getPath());
        } catch (Exception e) {
        }
        return bitmap;
    }

    /**
     * Deletes the file at the same path getPhoto reads; a missing file only makes delete return
     * false.
     */
    public void deletePhoto(String dir, String name) {
        try {
            File mainDir = mContext.getDir("files", Context.MODE_PRIVATE);
            File tabDir = new File(mainDir, dir);
            File imageFile = new File(tabDir, name);
            imageFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the per-dir folder on first use with mkdir, which is enough since getDir has already
     * created the base. The quality argument is 1 on compress's 0 to 100 scale, in the format set
     * by Definitions.photoFormat.
     */
    public void savePhoto(String dir, String name, Bitmap photo) {
        try {
            File mainDir = mContext.getDir("files", Context.MODE_PRIVATE);
            File tabDir = new File(mainDir, dir);
            if (!tabDir.exists()) tabDir.mkdir();
            File imageFile = new File(tabDir, name);
            FileOutputStream fos = new FileOutputStream(imageFile);
            photo.compress(Definitions.photoFormat, 1, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists the names of the templates root's direct children, dropping whitespace text nodes,
     * which DOM names #text. These names are what addTab expects as a template.
     */
    public ArrayList<String> getTemplateList() {
        ArrayList<String> templateList = new ArrayList<>();
        Element templatesElement = templates.getDocumentElement();
        for (int i = 0; i < templatesElement.getChildNodes().getLength(); i++) {
            String template = templatesElement.getChildNodes().item(i)
                    .getNodeName();
            if (!template.equals("#text")) {
                templateList.add(template);
            }
        }
        return templateList;

    }

    /**
     * Same order as getTemplateList with each name turned into a label under the templates type,
     * so index i in both lists refers to the same template.
     */
    public ArrayList<String> getTemplateLabelList() {
        ArrayList<String> templateList = new ArrayList<>();
        Element templatesElement = templates.getDocumentElement();
        for (int i = 0; i < templatesElement.getChildNodes().getLength(); i++) {
            String template = templatesElement.getChildNodes().item(i)
                    .getNodeName();
            if (!template.equals("#text")) {
                templateList.add(getLabel(template, "templates"));
            }
        }
        return templateList;

    }

    /**
     * Writes backup.zip into the public folder athome/<date>, where the name is month-day-year, an
     * underscore, then 24-hour hour and minute, with ENC_ in front when a password is set. Returns
     * true once the zip is set up and every add has been tried, false when storage is not mounted
     * or setup throws.
     */
    public boolean backupEncryptedData() {
        String state = Environment.getExternalStorageState();
        Calendar c = Calendar.getInstance();
        String date = (String) DateFormat.format("MM-dd-yyyy_kk-mm", c);
        if (PasswordUtils.isPasswordSet(mContext))
            date = "ENC_" + date;
        File path = Environment.getExternalStoragePublicDirectory("athome/"
                + date);
        ArrayList<String> filenames = new ArrayList<>();
        filenames.add("data.xml");
        filenames.add("forms.xml");
        filenames.add("custom_lang.xml");
        filenames.add("custom_forms.xml");
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            try {
                path.mkdirs();
                // The archive holds the four XML files at its top level plus the photo folder,
                // which addFolder stores under its own directory name. extractBackup relies on this
                // layout when it matches entry names.
                String target = path + "/" + "backup.zip";
                ZipFile zipFile = new ZipFile(target);
                ZipParameters parameters = new ZipParameters();
                parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
                parameters
                        .setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
                // With a password every entry is AES-256 encrypted with the stored password;
                // without one the entries are plain deflate and the folder name has no ENC_
                // prefix.
                if (PasswordUtils.isPasswordSet(mContext)) {
                    parameters.setEncryptFiles(true);
                    parameters
                            .setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
                    parameters
                            .setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
                    parameters.setPassword(PasswordUtils
                            .getPassword(mContext));
                }
                // Each file is added in its own try, so a file that was never written is skipped
                // without stopping the rest of the backup.
                for (int i = 0; i < filenames.size(); i++) {
                    try {
                        File inputfile = mContext
                                .getFileStreamPath(filenames.get(i));
                        zipFile.addFile(inputfile, parameters);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                try {
                    File mainDir = mContext.getDir("files",
                            Context.MODE_PRIVATE);
                    // The photo folder is added whole; getDir names it app_files on disk, so its
                    // entries start with app_files/, which extractBackup accepts.
                    zipFile.addFolder(mainDir, parameters);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // The message text is the backupComplete key under notifications labels, followed
                // by the folder's date part.
                Toast.makeText(
                        mContext,
                        getLabel("backupComplete", "notifications") + " "
                                + date, Toast.LENGTH_SHORT).show();

                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * When custom is false, target is the zip's path under the public "athome" directory: a folder
     * name as returned by getBackupList followed by "/backup.zip". When custom is true, target is
     * a full path to the zip.
     */
    public void restoreData(Context context, String target, boolean custom) {
        String state = Environment.getExternalStorageState();
        File path;
        if (custom)
            path = new File(target);
        else
            path = Environment.getExternalStoragePublicDirectory("athome");
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            try {
                path.mkdirs();
                String zipPath;
                // For a listed backup the zip path is the athome folder plus target, so target
                // <folder>/backup.zip reads athome/<folder>/backup.zip.
                if (!custom)
                    zipPath = path + "/" + target;
                else
                    zipPath = target;
                ZipFile zipFile = new ZipFile(zipPath);
                // An encrypted backup is first tried with the stored password. If that fails, the
                // restore is handed off to the password dialog, and extractBackup is not called
                // from here.
                if (zipFile.isEncrypted()) {
                    if (!checkBackupPassword(zipFile,
                            PasswordUtils.getPassword(context)))
                        PasswordUtils.launchRestorePasswordDialog(context,
                                zipFile);
                    else
                        extractBackup(zipFile);
                } else
                    extractBackup(zipFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the current data with the backup: first deletes everything in the photo folder and
     * the four XML files, then extracts matching entries, then reloads all documents through
     * initializeData. Clearing comes first, so a file whose entry fails to extract is absent on
     * reload and loadXMLDocument falls back to the asset copy.
     */
    public void extractBackup(ZipFile backup) {
        String state = Environment.getExternalStorageState();
        ArrayList<String> filenames = new ArrayList<>();
        filenames.add("data.xml");
        filenames.add("forms.xml");
        filenames.add("custom_lang.xml");
        filenames.add("custom_forms.xml");
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            try {
                @SuppressWarnings("unchecked")
                List<FileHeader> fileHeaderList = backup.getFileHeaders();
                File mainDir = mContext.getDir("files", Context.MODE_PRIVATE);
                File[] tabFolderList = mainDir.listFiles();
                for (File tab : tabFolderList) {
                    Utils.delete(tab);
                }
                for (String sysfile : filenames) {
                    try {
                        File f = mContext.getFileStreamPath(sysfile);
                        f.delete();
                    } catch (Exception e) {
                    }
                }
                for (int i = 0; i < fileHeaderList.size(); i++) {
                    try {
                        FileHeader fileHeader = fileHeaderList.get(i);
                        // Directory entries under files/ are recreated below mainDir. Example:
                        // files/tab1/ has its first slash at 5 and its last at 10, so the
                        // substring is /tab1 and the folder is mainDir/tab1.
                        if (fileHeader.isDirectory()) {
                            if (fileHeader.getFileName().startsWith(
                                    "files/")) {
                                File dirFile = new File(mainDir, fileHeader.getFileName()
                                        .substring(
                                                fileHeader.getFileName().indexOf(
                                                        "/"),
                                                fileHeader.getFileName()
                                                        .lastIndexOf("/")));
                                if (isInsideDir(mainDir, dirFile))
                                    dirFile.mkdirs();
                            }
                        } else if (filenames.contains(fileHeader.getFileName())) {
                            // Top-level entries named like one of the four XML files go to the
                            // folder holding the app's private files, where loadXMLDocument looks
                            // first.
                            backup.extractFile(fileHeader, mContext
                                    .getFileStreamPath(fileHeader.getFileName())
                                    .getParentFile().getPath());
                        } else if (fileHeader.getFileName().startsWith(
                                "app_files/")
                                || fileHeader.getFileName().startsWith("files/")) {
                            // Photo entries: the part from the first slash on is resolved under
                            // mainDir, so files/tab1/a.png and app_files/tab1/a.png both map to
                            // mainDir/tab1/a.png. Entries that would resolve outside mainDir are
                            // skipped, and parent folders are created here because a file entry
                            // can arrive without a matching directory entry.
                            File file = new File(mainDir,
                                    fileHeader.getFileName().substring(
                                            fileHeader.getFileName().indexOf(
                                                    "/")));
                            if (!isInsideDir(mainDir, file))
                                continue;
                            file.getParentFile().mkdirs();
                            // The new-name argument is the part after the last slash, so the file
                            // is written straight into its computed parent folder rather than
                            // under the entry's full path.
                            backup.extractFile(
                                    fileHeader,
                                    file.getParent(),
                                    null,
                                    fileHeader.getFileName().substring(
                                            fileHeader.getFileName()
                                                    .lastIndexOf("/")));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reload so the in-memory documents, tabs and records match the restored files.
                initializeData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links. The separator is appended so
     * a sibling with a longer name does not match: with base /a/app_files, /a/app_files/x passes
     * and /a/app_files2 fails.
     */
    private static boolean isInsideDir(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.equals(basePath)
                || targetPath.startsWith(basePath + File.separator);
    }

    /**
     * Tests a password by extracting the first file of the backup into a "ziptest" folder under
     * mainDir and deleting it again; forms.xml is only in a backup once a base tab was changed.
     * The method returns true only if that extraction did not throw. The password stays set on
     * the ZipFile, so a later extractBackup on the same object uses it.
     */
    public boolean checkBackupPassword(ZipFile backup, String password) {
        boolean extracted = false;
        File mainDir = mContext.getDir("files", Context.MODE_PRIVATE);
        File testDir = new File(mainDir, "ziptest");
        if (!testDir.exists())
            testDir.mkdirs();
        try {
            backup.setPassword(password);
            // Only the first non-directory entry is tested; break stops the loop after it.
            for (Object header : backup.getFileHeaders()) {
                if (((FileHeader) header).isDirectory()) continue;
                backup.extractFile((FileHeader) header, testDir.getPath(), null, "test");
                break;
            }
            new File(testDir, "test").delete();
            extracted = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return extracted;
    }

    /**
     * Lists the readable subfolders of the public athome folder by name, each one a backup made by
     * backupEncryptedData, and then adds the fixed entry Custom for a zip at a user-chosen path.
     * Returns an empty list when storage is not mounted; Custom is added even when the athome
     * folder does not exist.
     */
    public ArrayList<String> getBackupList() {
        String state = Environment.getExternalStorageState();
        File path = Environment.getExternalStoragePublicDirectory("athome");
        ArrayList<String> backups = new ArrayList<>();

        // Get SD card based files
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (path.exists() && path.canRead()) {
                FilenameFilter filter = new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        File sel = new File(dir, filename);
                        boolean showReadableFile = sel.canRead();
                        return (sel.isDirectory()) && showReadableFile;
                    }
                };
                String[] fList = path.list(filter);
                for (int i = 0; i < fList.length; i++) {
                    backups.add(fList[i]);
                }
            }
            // Get custom backup based files
            backups.add("Custom");
        }
        return backups;
    }
}
