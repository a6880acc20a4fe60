/*
 * Builds Android views for one row of a record from an XML template row whose "element" children
 * point, through their "content" attribute, at tag names inside the parent record's content
 * element. getView fills a caller-supplied LinearLayout: an array row expands its first element
 * into one line per stored entry, and any other row adds lines for every element, each line
 * inflated by getLineView with a layout picked from the mode and the element's "type" attribute.
 * toString joins the same content into plain text. Edit lines tag their content TextView with the
 * content tag name, and date lines open a RecordDatePickerFragment. mHeaderTag is only set once
 * getView has run.
 */
package com.raldedor.athome.data;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.raldedor.athome.R;
import com.raldedor.athome.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Row {

	/**
	 * Mode values passed down from getView to the helpers to pick between read-only and editable
	 * lines.
	 */
	public static final int MODE_DISPLAY = 1;
	public static final int MODE_EDIT = 2;

	/**
	 * Template row; its child nodes named "element" each describe one field with "label" and
	 * "content" attributes.
	 */
	Element mRow;
	/**
	 * The parent record's content element; values are looked up in it by tag name, first match
	 * anywhere below it.
	 */
	Element mContent;
	DataManager mData;
	
	/**
	 * The row's "name" attribute, stored by getView and used as the title label for date lines
	 * whose own label id is empty.
	 */
	private String mHeaderTag;
	
	private boolean mIsArray = false;
	
	private Record mParent = null;

	/**
	 * parent must be non-null, as its content element is read here.
	 */
	public Row(Element row, Record parent, DataManager dataManager) {
		mRow = row;
		mParent = parent;
		mContent = parent.getContent();
		mData = dataManager;
		try {
			// getAttribute returns an empty string for a missing attribute, so only an exact
			// "true" makes this an array row.
			if (mRow.getAttribute("is-array").equals("true")) {
				mIsArray = true;
			}
		} catch (DOMException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Example: a labelled element whose label text is "Phone" with content "555", then an
	 * unlabelled one with content "x", gives "Phone: 555 x". Elements with empty content add
	 * nothing, so a row with no values gives "".
	 */
	public String toString() {
		NodeList elList = mRow.getChildNodes();
		String s = "";

		if (elList.getLength() > 0) {
			for (int i = 0; i < elList.getLength(); i++) {
				// only "element" nodes carry a label and content reference
				if (elList.item(i).getNodeName().equals("element")) {
					// getNamedItem returns null for a missing attribute; this lookup is outside
					// the try, so both attributes are required here.
					String lid = elList.item(i).getAttributes().getNamedItem("label").getTextContent();
					String cid = elList.item(i).getAttributes().getNamedItem("content").getTextContent();
					String label = mData.getLabel(lid, "panels");
					String content = "";
					
					if (!cid.equals("")) {
						try {
							// A missing tag makes item(0) null; the catch then leaves the content
							// empty and the element is skipped.
							content = StringEscapeUtils.unescapeHtml4(mContent.getElementsByTagName(cid).item(0).getTextContent());
						} catch (Exception ex) {
							content = "";
						}
					}
					if (!content.equals("")) {
						if (!label.equals("")) {
							// A separator goes before every value but the first one appended.
							if (!s.equals("")) {
								s += "\n";
							} 
							s += label + ": " + content;
						} else {
							if (!s.equals("")) {
								s += " ";
							} 
							s += content;
						}
					}
				}
			}
		}

		return s;
	}

	/**
	 * Lines are appended to lv itself, below the header it already holds.
	 */
	private void placeArrayView(final LinearLayout lv, final Node element, final int mode) {

		if (mode == MODE_EDIT) {
			ImageButton rowAddButton = (ImageButton)lv.findViewById(R.id.row_array_add_button);
			rowAddButton.setVisibility(View.VISIBLE);
			rowAddButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each press appends a fresh empty line for the same element, with an empty
					// label id, after the existing ones.
					lv.addView(getLineView(lv, element, mode, "", element.getAttributes().getNamedItem("content").getTextContent(), ""));
				}
			});
			addFilledRowView(lv, element, mode);
		}

		if (mode == MODE_DISPLAY) {
			addFilledRowView(lv, element, mode);
		}

	}


	/**
	 * Collects parallel lists of values and label ids, then inflates one line per pair. Example: a
	 * content tag holding two "entry" children labelled "mobile" and "home" yields two lines, each
	 * with its entry's own label id.
	 */
	private void addFilledRowView(LinearLayout parent, Node element, int mode) {

		String lid = element.getAttributes().getNamedItem("label").getTextContent();
		String cid = element.getAttributes().getNamedItem("content").getTextContent();

		if (!cid.equals("")) {
			ArrayList<String> contentArray = null;
			ArrayList<String> lidArray = null;
			try {
				Node cNode = mContent.getElementsByTagName(cid).item(0);
				contentArray = new ArrayList<String>();
				lidArray = new ArrayList<String>();
				
				// A missing content tag still yields one empty line carrying the element's label
				// id, so an edit form shows a blank field.
				if (cNode != null) {
					if (cNode.getChildNodes().getLength()>0) {
						for (int i=0; i< cNode.getChildNodes().getLength(); i++) {
							// Only "entry" children carry their own label id; any other child
							// node, such as the text inside a plain value tag, takes the element's
							// label id.
							if (cNode.getChildNodes().item(i).getNodeName().equals("entry")) {
								contentArray.add(StringEscapeUtils.unescapeHtml4(cNode.getChildNodes().item(i).getTextContent())); 
								lidArray.add(StringEscapeUtils.unescapeHtml4(cNode.getChildNodes().item(i).getAttributes().getNamedItem("label").getTextContent()));
							} else {
								contentArray.add(StringEscapeUtils.unescapeHtml4(cNode.getChildNodes().item(i).getTextContent()));
								lidArray.add(lid);
							}
						}
					} else {
						// A content tag with no children at all yields one line with its text.
						contentArray.add(StringEscapeUtils.unescapeHtml4(cNode.getTextContent()));
						lidArray.add(lid);
					}
				} else {
					contentArray.add("");
					lidArray.add(lid);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			if (contentArray.size() > 0 || mode == MODE_EDIT) {
				for (int i = 0 ; i<contentArray.size(); i++) {
					parent.addView(getLineView(parent, element, mode, contentArray.get(i), cid, lidArray.get(i)));
				}
			}

		}
	}


	/**
	 * Layout choice: edit mode uses the text editor, the date editor for type "date", or a spinner
	 * when "uses-label-list" is "true" and the element has child nodes; display mode uses the link
	 * layout for phone, url and email, the date layout for date, otherwise plain text.
	 */
	private View getLineView(LinearLayout parent, final Node element, int mode, String content, final String cid, String lid) {
		
		LayoutInflater vi = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int layoutId = R.layout.record_item_text;

		String type = "";
		String usesLabelList = "";
		ArrayList<String> lids = null;

		// A missing attribute reads as the empty default.
		try {
			// The cast or lookup failing leaves both values empty, which selects the plain text
			// layouts.
			type = ((Element) element).getAttribute("type");
			usesLabelList = ((Element) element).getAttribute("uses-label-list");
		} catch (Exception e) {
			// do nothing
		}
		
		if (mode == MODE_EDIT) {
			layoutId = R.layout.record_item_text_edit;
			if (type.equals("date")) {
				layoutId = R.layout.record_item_date_edit;
			} else if (usesLabelList.equals("true")) {
				try {
					lids = new ArrayList<String>();
					NodeList lidList = element.getChildNodes();
					if (lidList.getLength()>0) {
						for (int j=0; j< lidList.getLength(); j++) {
							if (lidList.item(j).getNodeName().equals("label")) {
								// Each child "label" node's "value" attribute is a label id
								// offered in the spinner, in document order.
								lids.add(lidList.item(j).getAttributes().getNamedItem("value").getTextContent());
							}
						}
						layoutId = R.layout.record_item_text_edit_spinner;
					}
				} catch (DOMException e1) {
					e1.printStackTrace();
				}
			}
		}
		
		if (mode == MODE_DISPLAY) {
			if (type.equals("phone") || type.equals("url") || type.equals("email")) {
				layoutId = R.layout.record_item_link;
			}
			if (type.equals("date")) {
				layoutId = R.layout.record_item_date;
			}
		}

		View rowElementView = vi.inflate(layoutId, null);
		
		
		final TextView contentView = (TextView)rowElementView.findViewById(R.id.element_content);
		contentView.setText(content);
		// The content tag name on the view links the line back to its element in the record.
		contentView.setTag(cid);
		
		
		if (layoutId == R.layout.record_item_text_edit_spinner) {
			
			Spinner spinner = (Spinner) rowElementView.findViewById(R.id.custom_type_spinner);
			ArrayList<String> labels = new ArrayList<String>();
			
			for (int i = 0; i< lids.size(); i++) {
				// Spinner entries are display labels, while lidsCopy keeps the ids at the same
				// positions, so pos maps straight back to an id.
				labels.add(mData.getLabel(lids.get(i), "panels"));
			}
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(parent.getContext(), android.R.layout.simple_spinner_item,labels);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			spinner.setAdapter(adapter);
			final ArrayList<String> lidsCopy = lids;
			spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					// Keyed tags store the content tag and the chosen label id alongside the plain
					// tag set above.
					contentView.setTag(R.id.row_tag_content, cid);
					contentView.setTag(R.id.row_tag_label, lidsCopy.get(pos));
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					contentView.setTag(R.id.row_tag_content, cid);
					contentView.setTag(R.id.row_tag_label, lidsCopy.get(0));
				}
			});
			// A lid not in the list, such as the empty one of a line added with +, starts on the
			// first label.
			spinner.setSelection(Math.max(0, lids.indexOf(lid)));
		} else {
			// Layouts without a spinner show the looked-up label text for this line's label id.
			final TextView labelView = (TextView)rowElementView.findViewById(R.id.element_label);
			labelView.setText(mData.getLabel(lid, "panels"));
		}

		if (type.equals("date")) {
			
			if (mode == MODE_DISPLAY) {

				ImageView addEventButton = (ImageView) rowElementView.findViewById(R.id.addEvent);
				final String flid = lid;
				addEventButton.setOnClickListener(new View.OnClickListener() {

					@SuppressLint("InlinedApi")
					@Override
					public void onClick(View v) {
						// Dates are stored as "dd-MM-yyyy", the format the picker writes; text
						// that fails to parse, such as an empty date, returns without starting
						// anything.
						SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
						Calendar c = Calendar.getInstance();
						Date readDate;
						try {
							readDate = sdf.parse((String)contentView.getText());
							c.setTime(readDate);
						} catch (Exception e) {
							e.printStackTrace();
							return;
						}
						
						// Example: tab label "Family", line label "Birthday" and record text "Ann"
						// give "Family - Birthday: Ann (@Home)".
						String title = mData.getLabel(mParent.getTab().getName(), "tabs") + " - " + (flid.equals("")? mData.getLabel(mHeaderTag, "panels") : mData.getLabel(flid, "panels")) + ": " + mParent.toString() + " (@Home)";
						
						// From API 14 the CalendarContract insert is used; older versions get an
						// edit intent with plain string extras. Both send an all-day yearly event
						// that begins and ends at the parsed date.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							Intent intent = new Intent(Intent.ACTION_INSERT)
									.setData(Events.CONTENT_URI)
									.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, readDate.getTime())
				    		        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, readDate.getTime())
									.putExtra(Events.ALL_DAY, true)
									.putExtra(Events.RRULE, "FREQ=YEARLY");

							intent.setType("vnd.android.cursor.item/event");
							intent.putExtra(Events.TITLE, title);
							intent.putExtra(Events.ACCESS_LEVEL, Events.ACCESS_PRIVATE);
							intent.putExtra(Events.AVAILABILITY, Events.AVAILABILITY_BUSY);
							v.getContext().startActivity(intent);
						} else {
							Intent intent = new Intent(Intent.ACTION_EDIT);
							intent.setType("vnd.android.cursor.item/event");
							intent.putExtra("beginTime", readDate.getTime());
							intent.putExtra("allDay", true);
							intent.putExtra("rrule", "FREQ=YEARLY");
							intent.putExtra("endTime", readDate.getTime());
							intent.putExtra("title", title);
							v.getContext().startActivity(intent);
						}
					}
					
				});

			} else { // MODE_EDIT view
				
				final ImageView clearDateButton = (ImageView) rowElementView.findViewById(R.id.clearDate);
				contentView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// v is the content view itself; findViewById in showDateEditorWindow
						// returns it because its own id matches.
						showDateEditorWindow(v, clearDateButton);
					}
				
				});
				
				// The clear button shows only when the line starts with a date.
				if (content.equals("")) {
					clearDateButton.setVisibility(View.GONE);
				} else {
					clearDateButton.setVisibility(View.VISIBLE);
				}
				clearDateButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clearing empties the text and hides the button; the picker's dismiss
						// handler shows it again once a date is set.
						contentView.setText("");
						v.setVisibility(View.GONE);
					}
				});
				
			}
			
		}

		// Address lines open a map for the tapped content when displayed.
		if ((mode == MODE_DISPLAY) && type.equals("address")) {
			contentView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.launchMapForAddress(v);
				}
			});
		}

		if ((mode == MODE_EDIT) && type.equals("phone")) {
			contentView.setInputType(InputType.TYPE_CLASS_PHONE);
		}
		
		return rowElementView;
	}


	// returns a view for the current Row:
	public View getView(Context context, View convertView, int mode) {

		// convertView must be the inflated row layout holding row_header and, for edit arrays,
		// row_array_add_button; null is returned unchanged.
		LinearLayout lv = (LinearLayout) convertView;

		if (lv != null) {

			try {
				NodeList elList = mRow.getChildNodes();

				if (elList.getLength() > 0) {
					TextView header = ((TextView)lv.findViewById(R.id.row_header));
					// Stored for date lines with no own label, before any line is built.
					mHeaderTag = mRow.getAttribute("name");
					header.setText(mData.getLabel(mHeaderTag, "panels"));

					if (mode == MODE_DISPLAY) {
						// Display rows block focus on their children.
						lv.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
					}

					if (mIsArray) {
						// array rows are built from their first "element" node only
						for (int i = 0; i < elList.getLength(); i++) {
							if (elList.item(i).getNodeName().equals("element")) {
								placeArrayView(lv, elList.item(i), mode);
								break;
							}
						}

					} else {
						for (int i = 0; i < elList.getLength(); i++) {
							if (elList.item(i).getNodeName().equals("element")) {
								addFilledRowView(lv, elList.item(i), mode);
							}
						}
					}
				}
			} catch (Exception e) {
				// Any failure is printed and the partly filled view is still returned.
				e.printStackTrace();
			}
		}

		return lv;
	}
	
	/**
	 * Date picker bound to a content TextView. The ImageView it holds is the clear button, whose
	 * visibility is synced when the dialog closes. One that the framework restores after a rotation
	 * has lost its views, so it is dropped and the user opens the picker again.
	 */
	public static class RecordDatePickerFragment extends DialogFragment implements OnDateSetListener {

		String mDate;
		ImageView iv;
		TextView mTextView;

		public RecordDatePickerFragment() {
		}

		public RecordDatePickerFragment(TextView v, ImageView iv) {
			mTextView = v;
			this.iv = iv;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (mTextView == null) {
				// No dialog is built for a restored instance, which has no views to read.
				setShowsDialog(false);
				dismiss();
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			int year, month, day;
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
			Calendar c = Calendar.getInstance();
			Date readDate;
			try {
				// An empty or unparseable date leaves the calendar at now, so the picker opens on
				// today.
				readDate = sdf.parse(mTextView.getText().toString());
				c.setTime(readDate);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Use the current date as the default date in the picker

			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DAY_OF_MONTH);

			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
			Calendar c = Calendar.getInstance();
			// Picker months are zero-based like Calendar's, so they pass straight through; the
			// "dd-MM-yyyy" pattern matches what the parsers read.
			c.set(year, monthOfYear, dayOfMonth);
			String date = (String) DateFormat.format("dd-MM-yyyy", c);
			mTextView.setText(date);
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			if (mTextView.getText().equals("")) {
				iv.setVisibility(View.GONE);
			} else {
				iv.setVisibility(View.VISIBLE);
			}
			super.onCancel(dialog);
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			// A picked date always has ten characters, so under five counts as no date and hides
			// the clear button.
			if (mTextView.getText().length() < 5) {
				iv.setVisibility(View.GONE);
			} else {
				iv.setVisibility(View.VISIBLE);
			}
			super.onDismiss(dialog);
		}

		public String getDate() {
			return mDate;
		}
	}

	/**
	 * The view's context must be a SherlockFragmentActivity, whose support fragment manager shows
	 * the picker under the tag "datePicker".
	 */
	private void showDateEditorWindow(View v, ImageView iv) {

		TextView contentView = (TextView)v.findViewById(R.id.element_content);
		DialogFragment newFragment = new RecordDatePickerFragment(contentView, iv);
		newFragment.show(((SherlockFragmentActivity)v.getContext()).getSupportFragmentManager(), "datePicker");
	}

	private void launchMapForAddress(View v) {

		TextView contentView = (TextView)v.findViewById(R.id.element_content);
		// The content text becomes the query of a geo: URI that a map app then searches.
		String url = "geo:0,0?q=" + contentView.getText();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		v.getContext().startActivity(intent);
	}


}
