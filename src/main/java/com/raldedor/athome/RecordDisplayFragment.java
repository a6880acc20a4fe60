/*
 * Shows one record, chosen by the "tabName" and "id" arguments, as a header with its text and
 * photo above a list of rows built from the record's detail form. Each onResume redoes the whole
 * build: findPanes sets the layout mode, initRecord fetches the record from the application's
 * DataManager, initContent turns each "row" element into a Row, and a new adapter is set on the
 * list. In dual pane on a large screen, onResume also puts related-records and attachment
 * fragments into side frames. Tapping a row opens an edit dialog whose Save writes the row back,
 * stores all data and calls onResume to redraw. Photo changes arrive as activity results: a camera
 * shot, or a gallery pick that is then cropped, and the bitmap is set on the record.
 */
package com.raldedor.athome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.raldedor.athome.data.DataManager;
import com.raldedor.athome.data.Definitions;
import com.raldedor.athome.data.Record;
import com.raldedor.athome.data.Row;
import com.raldedor.athome.data.adapters.RowAdapter;
import com.raldedor.athome.related.RecordRelatedTabsFragment;
import com.raldedor.athome.util.FileBrowserActivity;
import com.raldedor.athome.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RecordDisplayFragment extends SherlockFragment {

    private RecordAttachmentListFragment mGallery;
    private DataManager mData;
    /**
     * Source image of a gallery pick, kept between the PICK_FROM_FILE result and the later
     * CROP_FROM_CAMERA result so that file can be deleted after cropping.
     */
    private Uri mImageCaptureUri;
    /**
     * Set by findPanes.
     */
    private boolean mDualPane;
    /**
     * Boxed flag that findPanes sets on every path, to true for large or xlarge screen layouts;
     * onResume unboxes it, so findPanes has to run before that.
     */
    private Boolean mLargeScreen;
    private Record mCurrentRecord;
    /**
     * Replaced by a new list in each initContent; the list adapter is built over this list.
     */
    private ArrayList<Row> mContent;
    private RelativeLayout mHeader;
    private LinearLayout mLayout;
    private ListView mListView;
    /**
     * Created only by onCreateOptionsMenu, and only in dual pane; in other layouts it stays null.
     */
    private SubMenu mDialButton = null;
    private ImageView mImageView;
    /**
     * Keeps the last menu handed to onPrepareOptionsMenu.
     */
    private Menu mMenu;
    private RecordRelatedTabsFragment mRelated;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without this, this fragment's onCreateOptionsMenu and onOptionsItemSelected would not be
        // called.
        setHasOptionsMenu(true);

        mLayout = (LinearLayout) inflater.inflate(R.layout.record_details, null);
        mHeader = (RelativeLayout) inflater.inflate(R.layout.record_details_header, null);

        //Set the fragment view to use the details base layout
        FrameLayout fl = (FrameLayout) mLayout.findViewById(R.id.record_details_frame);

        LinearLayout ll = new LinearLayout(getActivity());
        ll.setOrientation(LinearLayout.VERTICAL);

        mListView = new ListView(getActivity());
        setListOnClickListener(mListView);

        // The header is not selectable and sits at list position 0, so row clicks report positions
        // that include it; getItemAtPosition resolves them through the wrapped adapter to the
        // right Row.
        mListView.addHeaderView(mHeader, null, false);
        fl.addView(mListView);
        return mLayout;

    }


    private void refreshDisplay() {
    }


    @Override
    public void onResume() {
        super.onResume();
        try {
            findPanes();
            initRecord();
            initDisplay();
            initContent();

            /** Set the call icon visibility */
            try {
                // This only ever shows the call action and never hides it; onCreateOptionsMenu
                // sets its starting visibility. Any exception here is swallowed so the rest of the
                // display still builds.
                if (mDualPane && mCurrentRecord != null && !mDialButton.hasVisibleItems() && mDualPane && mDialButton != null
                        && mCurrentRecord.isDescriptionPhone() && !mCurrentRecord.getDescription().equals(""))
                    mDialButton.getItem().setVisible(true);
            } catch (Exception e) {
            }

            /** Set the display elements in the header */
            ((TextView) mHeader.findViewById(R.id.header_text))
                    .setText(mCurrentRecord.toString());

            /** Deal with the photo */
            mImageView = (ImageView) mHeader.findViewById(R.id.header_image);
            // With no photo the image is hidden and this pass attaches no click listener, so the
            // photo dialog below is reached only when a photo exists.
            if (!mCurrentRecord.hasPhoto()) {
                mImageView.setVisibility(ImageView.INVISIBLE);
            } else {
                Bitmap photo = mCurrentRecord.getPhoto();
                if (photo != null) {
                    mImageView.setImageBitmap(photo);
                } else {
                    // The record reports a photo but returns no bitmap, so any previously shown
                    // image is cleared.
                    mImageView.setImageDrawable(null);
                }

                // The outer instance is captured so the dialog callback hands the fragment itself
                // to Utils, and the camera or gallery results come back to this fragment's
                // onActivityResult.
                final RecordDisplayFragment fragment = this;
                /** Click listener */
                mImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The order of these labels fixes the index mapping in the callback below:
                        // 0 camera, 1 gallery, 2 delete, and anything else (3, cancel) just
                        // dismisses.
                        final CharSequence[] items = {mData.getLabel("takePhoto", "buttons"),
                                mData.getLabel("fromGallery", "buttons"),
                                mData.getLabel("deletePhoto", "buttons"),
                                mData.getLabel("cancel", "buttons")
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());

                        builder.setTitle(mData.getLabel("addPhoto", "menu"));
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                if (item == 0)
                                    Utils.launchFromCameraSelection(fragment);
                                else if (item == 1)
                                    Utils.launchFromGallerySelection(fragment);
                                else if (item == 2)
                                    deletePhoto();
                                else
                                    dialog.dismiss();
                            }
                        });
                        builder.show();


                    }
                });
                /** Long Click Listener */
                mImageView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        //TODO: Make this do something?


                        return false;
                    }


                });

            }


            // A fresh adapter over the newly built mContent replaces the old one on every resume,
            // so edits saved through writeRow show up.
            RowAdapter adapter = new RowAdapter(getActivity(),
                    R.layout.record_row, mContent);
            mListView.setAdapter(adapter);

            mListView.setDivider(null);

            // Dual pane on a large screen fills the side frames; dual pane on a smaller screen
            // adds nothing here; single pane turns the action bar into an up-navigating title with
            // the record's text and its tab's icon.
            if (mDualPane) {
                if (mLargeScreen) {
                    mRelated = RecordRelatedTabsFragment.newInstance(
                            getArguments().getString("tabName"),
                            getArguments().getString("id"));

                    FragmentTransaction ft = getFragmentManager()
                            .beginTransaction();
                    // replace rather than add, so the repeated onResume calls after each row save
                    // or photo delete don't stack copies of the fragment.
                    ft.replace(R.id.record_related_frame, mRelated);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    ft.commit();


                    // mGallery receives the Attach Image and Attach File actions in
                    // onOptionsItemSelected, and those actions are only offered in this same large
                    // dual-pane layout.
                    mGallery = RecordAttachmentListFragment.newInstance(
                            getArguments().getString("tabName"),
                            getArguments().getString("id"));

                    ft = getFragmentManager()
                            .beginTransaction();
                    ft.replace(R.id.record_gallery_frame, mGallery);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    ft.commit();

                }
            } else {
                ActionBar bar = getSherlockActivity().getSupportActionBar();
                bar.setDisplayHomeAsUpEnabled(true);
                /** CHANGE THE TITLE BAR */
                getSherlockActivity().setTitle(
                        mCurrentRecord.toString());
                bar.setIcon(((AtHomeApplication) getActivity()
                        .getApplication()).getData().getIconDrawable(
                        mCurrentRecord.getTab().getIcon()));
            }
        } catch (Exception e) {
            // On any failure, such as the record lookup throwing, the fragment removes itself
            // instead of staying half built, and the trace is printed.
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
            e.printStackTrace();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or failed results are dropped, leaving the photo and the attachment as they
        // were.
        if (resultCode != Activity.RESULT_OK)
            return;
        // A result can come before onResume, so the record and header image are looked up first.
        initRecord();
        mImageView = (ImageView) mHeader.findViewById(R.id.header_image);

        switch (requestCode) {
            // A taken photo comes back as a bitmap in "data".
            case Definitions.PICK_FROM_CAMERA:
                // The returned bitmap goes straight to the header and the record, with no crop
                // step.
                Bitmap taken = (Bitmap) data.getExtras().get("data");
                mImageView.setImageBitmap(taken);
                mCurrentRecord.setPhoto(taken);
                break;

            // cropReceivedImage starts the crop activity with this code.
            case Definitions.CROP_FROM_CAMERA:
                // cropped image returned
                Bundle extras = data.getExtras();

                // With no extras no bitmap came back, so the record keeps its photo and the source
                // file is kept.
                if (extras != null) {
                    Bitmap photo = extras.getParcelable("data");
                    mImageView.setImageBitmap(photo);

                    mCurrentRecord.setPhoto(photo);
                    // The source file is deleted once the cropped bitmap has been stored on the
                    // record; mImageCaptureUri must already be set by a gallery pick or by a capture.
                    File f = new File(mImageCaptureUri.getPath());

                    if (f.exists())
                        f.delete();

                }
                break;

            case Definitions.PICK_FROM_FILE:
                mImageCaptureUri = data.getData();
                // A pick that returned no URI reopens the gallery chooser instead of cropping.
                if (mImageCaptureUri == null) {
                    Utils.launchFromGallerySelection(this);
                } else {
                    cropReceivedImage();
                }
                break;

            // Stores the chosen path as the record's attachment and writes all data at once.
            case Definitions.SELECT_FILE:
                if (resultCode == Activity.RESULT_OK) {
                    String filePath = data.getStringExtra(FileBrowserActivity.EXTRA_FILE_PATH);
                    mCurrentRecord.setAttachment(filePath);
                    mData.writeData();
                }
                break;

        }
    }


    /**
     * Clears the record's photo, then reruns the full onResume build so the header and listeners
     * match the new state.
     */
    private void deletePhoto() {
        mCurrentRecord.deletePhoto();
        onResume();
    }


    /**
     * Does nothing when no activity handles the crop action. Otherwise it asks the first match for
     * a 200x200 square, returned inline as "data", which the CROP_FROM_CAMERA case of
     * onActivityResult reads.
     */
    private void cropReceivedImage() {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");

        List<ResolveInfo> list = getActivity().getPackageManager()
                .queryIntentActivities(intent, 0);

        int size = list.size();

        if (size == 0) {
            return;
        } else {
            // The crop input is the image picked earlier, so mImageCaptureUri has to be set before
            // this call.
            intent.setData(mImageCaptureUri);// sets the URI

            intent.putExtra("outputX", 200);
            intent.putExtra("outputY", 200);
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("scale", true);
            intent.putExtra("return-data", true);

            // The copy is pinned to the first matching activity, so no chooser is shown when
            // several crop handlers exist.
            Intent i = new Intent(intent);
            ResolveInfo res = list.get(0);

            i.setComponent(new ComponentName(res.activityInfo.packageName,
                    res.activityInfo.name));

            startActivityForResult(i, Definitions.CROP_FROM_CAMERA);
        }

    }

    /**
     * The arguments outlive fragment re-creation; tabName and id are what initRecord and the child
     * fragments read, while index is read only by getShownIndex.
     */
    public static RecordDisplayFragment newInstance(String tabname, int index,
                                                    String id) {
        RecordDisplayFragment f = new RecordDisplayFragment();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putString("tabName", tabname);
        args.putString("id", id);
        f.setArguments(args);

        return f;
    }

    /**
     * @return The index stored in the argument bundle, 0 if none is set
     */
    public int getShownIndex() {
        return getArguments().getInt("index", 0);
    }


    private void initDisplay() {
    }

    /**
     * Looks the record up afresh on each call, so onResume and onActivityResult always act on the
     * DataManager's current record for that tab and id.
     */
    private void initRecord() {
        mData = ((AtHomeApplication) getActivity().getApplication())
                .getData();
        mCurrentRecord = mData.getTabByName(getArguments().getString("tabName")).getRecordById(getArguments().getString("id"));

    }

    /**
     * Each "row" element of the record's detail form becomes one Row, in document order; a form
     * with three row elements gives three list items. An exception stops the loop but keeps the
     * rows already added.
     */
    private void initContent() {
        mContent = new ArrayList<Row>();

        try {
            NodeList xRowsList = mCurrentRecord.getDetailForm()
                    .getElementsByTagName("row");
            if (xRowsList.getLength() > 0) {
                for (int i = 0; i < xRowsList.getLength(); i++) {
                    Element xRow = (Element) xRowsList.item(i);
                    Row currentRow = new Row(xRow, mCurrentRecord,
                            ((AtHomeApplication) getActivity()
                                    .getApplication()).getData());
                    mContent.add(currentRow);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        mMenu = menu;

    }

    /**
     * Called from onResume and from onCreateOptionsMenu, whichever runs first, so the panes
     * are known before either uses them.
     */
    private void findPanes() {
        // Dual pane means the host activity currently has a visible view with the id details; no
        // such view, or a hidden one, means single pane.
        try {
            View relatedFrame = getActivity().findViewById(R.id.details);
            mDualPane = relatedFrame != null && relatedFrame.getVisibility() == View.VISIBLE;
            // Masks the size class out of screenLayout and accepts LARGE or XLARGE; a SIZE_LARGE
            // configuration gives true, SIZE_NORMAL gives false.
            mLargeScreen = ((getResources().getConfiguration().screenLayout &
                    Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE | (getResources().getConfiguration().screenLayout &
                    Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        } catch (Exception e) {
            // On failure, such as no host activity yet, both flags fall back to single pane on a
            // small screen.
            e.printStackTrace();
            mDualPane = false;
            mLargeScreen = false;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,
                                    MenuInflater inflater) {
        // These item ids are the keys onOptionsItemSelected checks: 0 edit, 1 set relation, 2
        // related list, 80 attach image, 82 attach file, 83 attachments, 84 call.
        SubMenu sub = menu.addSubMenu(0, 0, Menu.CATEGORY_SECONDARY, "Edit");
        sub.setIcon(R.drawable.ic_action_edit);
        sub.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        findPanes();
        if (mDualPane) {
            mDialButton = menu.addSubMenu(0, 84, Menu.CATEGORY_SECONDARY, "Call Primary Phone");
            mDialButton.setIcon(R.drawable.ic_action_call).getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            try {
                // The call action shows only when the description is a non-empty phone number; an
                // exception, such as no record loaded yet, hides it.
                if (mDualPane && mDialButton != null
                        && mCurrentRecord.isDescriptionPhone() && !mCurrentRecord.getDescription().equals(""))
                    mDialButton.getItem().setVisible(true);
                else
                    mDialButton.getItem().setVisible(false);
            } catch (Exception e) {
                mDialButton.getItem().setVisible(false);
            }
        }
        // Large dual-pane screens act on the embedded fragments in place; every other layout gets
        // actions that open separate activities.
        if (mDualPane && mLargeScreen) {
            sub = menu.addSubMenu(0, 1, Menu.CATEGORY_SECONDARY, "Set Relation");
            sub.setIcon(R.drawable.ic_action_set_relation);
            sub.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            sub = menu.addSubMenu(0, 80, Menu.CATEGORY_SECONDARY, "Attach Image");
            sub.setIcon(R.drawable.ic_action_attach_from_gallery).getItem()
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            sub = menu.addSubMenu(0, 82, Menu.CATEGORY_SECONDARY, "Attach File");
            sub.setIcon(R.drawable.ic_action_attach_file).getItem()
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        } else {
            sub = menu.addSubMenu(0, 2, Menu.CATEGORY_SECONDARY, "Related Contacts");
            sub.setIcon(R.drawable.ic_action_set_relation);
            sub.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            sub = menu.addSubMenu(0, 83, Menu.CATEGORY_SECONDARY, "Attachments");
            sub.setIcon(android.R.drawable.ic_menu_gallery).getItem()
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Handle item selection
            if (!mDualPane && item.getItemId() == android.R.id.home) {
                // Up button pressed
                getActivity().finish();

            } else if (item.getItemId() == 0) {

                launchEditor();


            } else if (item.getItemId() == 1) {
                Utils.launchRelationSourceDialog(getActivity(), getArguments
                        ());

            } else if (item.getItemId() == 2) {
                Intent intent = new Intent();
                intent.setClass(getActivity(),
                        RecordRelatedListActivity.class);
                intent.putExtra("tabName", getArguments().getString("tabName"));
                intent.putExtra("id", getArguments().getString("id"));

                startActivity(intent);

            } else if (item.getItemId() == 80) {
                // mGallery is set only in the large dual-pane branch of onResume, the same layout
                // that adds id 80 and id 82.
                Utils.launchFromGallerySelection(mGallery);


            } else if (item.getItemId() == 81) {
                // no action

            } else if (item.getItemId() == 82) {
                Utils.launchFileSelection(mGallery);
            } else if (item.getItemId() == 83) {
                Intent intent = new Intent();
                intent.setClass(getActivity(),
                        RecordAttachmentListActivity.class);
                intent.putExtra("tabName", getArguments().getString("tabName"));
                intent.putExtra("id", getArguments().getString("id"));
                startActivity(intent);

            } else if (item.getItemId() == 84) {
                // A voicemail number being present is used as the test for calling; without one,
                // or without a non-empty phone description, nothing is dialled.
                TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                String ableToMakePhoneCalls = tm.getVoiceMailNumber();
                if (ableToMakePhoneCalls != null &&
                        mCurrentRecord.getDescription() != null && !mCurrentRecord.getDescription().equals("")
                        && mCurrentRecord.isDescriptionPhone()) {
                    Utils.dialPhone(getActivity(), mCurrentRecord.getDescription());
                }


            }
            // Matched and unmatched ids both return true; only an exception passes the item on to
            // the superclass.
            return true;
        } catch (Exception e) {

            return super.onOptionsItemSelected(item);
        }

    }

    /**
     * The editor reads these two extras, and because an id is given it loads this record rather
     * than creating a new one.
     */
    private void launchEditor() {

        Intent editRecord = new Intent(getActivity(), RecordEditorActivity.class);
        editRecord.putExtra("tabName", getArguments().getString("tabName")); // tab name
        editRecord.putExtra("id", getArguments().getString("id"));      // record id
        startActivity(editRecord);

    }

    /**
     * Its result comes back with the SELECT_FILE code, which onActivityResult handles by storing
     * the path as the attachment.
     */
    private void launchFileSelection() {
        Intent fileExploreIntent = new Intent(
                Utils.SELECT_FILE_ACTION,
                null,
                getActivity(),
                FileBrowserActivity.class
        );
        startActivityForResult(
                fileExploreIntent,
                Definitions.SELECT_FILE
        );

    }

    private void setListOnClickListener(ListView lv) {

        // Every row click opens the alert-style edit dialog for the clicked position.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    final int position, final long id) {
                showEntryEditAlertDialog(position);
            }
        });
    }

    /**
     * Builds the same editable row view as showEntryEditAlertDialog, but inside a plain Dialog
     * with the layout's own save and cancel buttons; save writes the row, then closes the dialog.
     */
    private void showEntryEditDialog(int position) {

        final Dialog dialog = new Dialog(getSherlockActivity());
        Row r = (Row) mListView.getItemAtPosition(position);

        LayoutInflater vi = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout v = new LinearLayout(dialog.getContext());
        v.setOrientation(LinearLayout.VERTICAL);

        // MODE_EDIT gives an editable view of this row, and writeRow later reads the entered
        // values back from the same view.
        final View ev = r.getView(getActivity(),
                vi.inflate(R.layout.record_row, null), Row.MODE_EDIT);
        v.addView(ev);

        /**
         * Add the save / discard buttons
         */
        View buttons = vi.inflate(R.layout.dialog_buttons, null);
        v.addView(buttons);

        dialog.setContentView(v);
        dialog.setTitle("");
        dialog.setCancelable(true);
        Button saveButton = (Button) buttons.findViewById(R.id.button_save);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                writeRow(ev);
                dialog.cancel();

            }
        });
        Button cancelButton = (Button) buttons.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                dialog.cancel();
            }
        });
        dialog.show();

    }

    /**
     * The editable view is held in a final local so Save can pass it to writeRow; Cancel only
     * closes the dialog, so the record stays unchanged.
     */
    private void showEntryEditAlertDialog(int position) {

        Row r = (Row) mListView.getItemAtPosition(position);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater vi = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v = vi.inflate(R.layout.record_row, null);
        final View ev = r.getView(getActivity(), v, Row.MODE_EDIT);

        builder.setTitle("");
        builder.setView(ev);

        builder.setCancelable(true)
                .setPositiveButton("Save",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                                final int id) {

                                writeRow(ev);


                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                                final int id) {

                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Saves one edited row view into the record and writes all data. In dual pane the record list
     * fragment in R.id.records is re-resumed so its entry reflects the change, and then this
     * fragment's onResume rebuilds the header and the rows.
     */
    protected void writeRow(View ev) {

        DataManager data = ((AtHomeApplication) getActivity()
                .getApplication()).getData();
        mCurrentRecord.writeRow(ev);
        data.writeData();
        if (mDualPane) {
            RecordListFragment2 recordFragment = (RecordListFragment2) getFragmentManager()
                    .findFragmentById(R.id.records);
            recordFragment.onResume();
        }
        onResume();

    }
}
