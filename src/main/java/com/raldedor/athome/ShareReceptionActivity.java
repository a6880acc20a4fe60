/*
 * Receives content shared from other apps and lets the user choose its destination through a chain
 * of dialogs. Text starting with "http" is treated as a contact import: the user picks a
 * contact-template tab, and HoltranInterface builds cards from the text for insertion. Otherwise
 * the user picks a non-empty tab and then a record, and the shared text becomes that record's
 * location or the shared stream its attachment. mTabs and mTabLabels are filled together in the
 * same order, so a dialog index selects the matching Tab.
 */
package com.raldedor.athome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.actionbarsherlock.app.SherlockActivity;
import com.raldedor.athome.data.DataManager;
import com.raldedor.athome.data.Record;
import com.raldedor.athome.data.Tab;
import com.raldedor.athome.util.HoltranInterface;

import java.util.ArrayList;

public class ShareReceptionActivity  extends SherlockActivity {
	private ArrayList<Tab> mTabs;
	private String[] mTabLabels;
	private DataManager mData;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mData=((AtHomeApplication) this.getApplication()).getData();
		
        mTabs=new ArrayList<Tab>();
        this.showCategoryChooser();
	}

    /**
     * Keeps only active tabs that hold at least one record, so the record chooser never opens
     * empty.
     */
    private void getNonEmptyTabs(){
    	ArrayList<Tab> tabs=mData.getActiveTabs();
    	ArrayList<String> LabelArray=new ArrayList<String>();
    	for (int i=0;i<tabs.size();i++){
    		if (tabs.get(i).getRecords().size()>0) {
    			mTabs.add(tabs.get(i));
    			LabelArray.add(mData.getLabel(tabs.get(i).getName(), "tabs"));
    		}
    	}
    	mTabLabels=new String[LabelArray.size()];
    	LabelArray.toArray(mTabLabels);
    	
    }
    
    private void getContactTabs(){
    	ArrayList<Tab> tabs=mData.getActiveTabs();
    	ArrayList<String> LabelArray=new ArrayList<String>();
    	for (int i=0;i<tabs.size();i++){
    		// Selects tabs whose template tag is "contact", whether or not they hold records.
    		if (tabs.get(i).getTemplate().getTagName().equals("contact")) {
    			mTabs.add(tabs.get(i));
    			LabelArray.add(mData.getLabel(tabs.get(i).getName(), "tabs"));
    		}
    	}
    	mTabLabels=new String[LabelArray.size()];
    	LabelArray.toArray(mTabLabels);
    	
    	
    }
    
    
    private void showCategoryChooser(){

    	AlertDialog.Builder builder=new AlertDialog.Builder(this);
    	
    	mData.getActiveTabLabels();
        
    	// getExtras() is dereferenced without a check, so the activity expects an intent that
    	// carries extras.
    	String text=(String) getIntent().getExtras().get(Intent.EXTRA_TEXT);
    	if (text!=null && text.startsWith("http")){
    		getContactTabs();
        	builder.setTitle(mData.getLabel("importCategoryChoice","menu"))
        	  .setItems(mTabLabels, new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int which) {
		               // which indexes mTabs, which is in the same order as the labels shown.
		               importContacts(which,text);
		           }
		    });
        	
           // Cancelling the first dialog ends the activity, since nothing else remains to show.
           builder.setOnCancelListener( new DialogInterface.OnCancelListener(){
        	   @Override
        	   public void onCancel(DialogInterface dialog){
                   ShareReceptionActivity.this.finish();
               }
           });
           
	    	AlertDialog c=builder.create();
	    	c.show();
    	}
    	else if (text==null || !text.equals("")){
    		// shared text or a shared stream is attached to an existing record
    		getNonEmptyTabs();
        	// An empty EXTRA_TEXT reaches neither branch, so no dialog is shown.
        	builder.setTitle(mData.getLabel("attachmentCategoryChoice","menu"))
        	  .setItems(mTabLabels, new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int which) {
		               showRecordChooser(which);
		           }
		    });
        	
        	    	
	    	builder.setOnCancelListener( new DialogInterface.OnCancelListener(){
	            @Override
	            public void onCancel(DialogInterface dialog){
	                   ShareReceptionActivity.this.finish();
	            }
	    	});
	    	
	    	AlertDialog c=builder.create();
	    	c.show();
    	}

    }
    
    private void importContacts(int which,String address){
    
		// getCards_new receives the shared text as its address argument.
		HoltranInterface hi = new HoltranInterface();
        hi.showCardsInsertDialog(this,mData,mTabs.get(which),hi.getCards_new(address));

    }
    
    private void showRecordChooser(int which){
    	AlertDialog.Builder builder=new AlertDialog.Builder(this);
    	// recs keeps the iteration order of the tab's record map values, so the clicked index maps
    	// back to the same record whose name was shown.
    	final ArrayList<Record> recs=new ArrayList<Record>(mTabs.get(which).getRecords().values());
    	
        	String[] recordNames=new String[recs.size()];
        	for (int i=0;i<recs.size();i++){
        		recordNames[i]=recs.get(i).toString();
        	}
        	builder.setTitle(mData.getLabel("attachmentRecordChoice", "menu"))
        	.setItems(recordNames, new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int which) {
		        	   Intent intent = getIntent();
		               String t = (String) intent.getExtras().get(Intent.EXTRA_TEXT);
		               String path="";
		               if (t!=null) {
		            	   // Only text containing this marker is stored, as a location made of its
		            	   // first line; for example, "X\nY" stores "X". Any other text is
		            	   // ignored.
		            	   if (t.contains("goo.gl/m")) {
		            		   int lineEnd=t.indexOf("\n");
		            		   path=lineEnd>=0 ? t.substring(0,lineEnd) : t;

		            	   }

		            	   if (!path.equals("")) recs.get(which).setLocation(path);
		               }
		               else{
		            	   // When there is no text, the EXTRA_STREAM uri is handed to
		            	   // setAttachment.
		            	   Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		            	   recs.get(which).setAttachment(getBaseContext(), uri);		            	   
		               }
		               ShareReceptionActivity.this.finish();
		           }
		    });
        	
        	builder.setOnCancelListener( new DialogInterface.OnCancelListener(){
                @Override
                public void onCancel(DialogInterface dialog){
                	// Cancelling the record list returns to the category chooser rather than
                	// finishing the activity.
                	ShareReceptionActivity.this.showCategoryChooser();
                }
        	});
        	
	    	AlertDialog c=builder.create();
	    	c.show();
    }
    private String getFilePathFromUri(Uri uri){
    	// Queries the media DATA column for the uri and returns the value from the first row.
    	Cursor cursor = managedQuery(uri, new String[] { MediaStore.Images.Media.DATA },null, null, null);
    	int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
    	cursor.moveToFirst();
    	return cursor.getString(column_index);
    }

}
