/*
 * Lists device contacts in one of two layout families. In the related-record layouts a row shows
 * name, first phone, first mobile, first email and photo; otherwise a CheckedTextView shows the
 * name. The selection layouts toggle a contact's id in mCurrentRelatedContacts when clicked. A
 * Filter narrows mValues by a name substring and an account, both set beforehand through
 * setFilterConstraint and setAccountConstraint. Sorting puts checked contacts first or orders by
 * name.
 */
package com.raldedor.athome.data.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.raldedor.athome.R;
import com.raldedor.athome.data.NativeContact;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NativeContactAdapter extends BaseAdapter implements Filterable {
	private Context mContext;
	/**
	 * Holds the rows currently shown; publishResults replaces it with the filtered list, and the
	 * add, remove and sort methods act on whichever list it holds.
	 */
	private ArrayList<NativeContact> mValues;
	/**
	 * Set to the same list object as mCurrentRelatedContacts, so toggling a contact also changes
	 * the caller's list.
	 */
	private ArrayList<String> mOriginalRelatedContacts = null;
	/**
	 * Ids of the contacts marked as related, edited in place by the click listeners and read by
	 * CheckedComparator.
	 */
	private ArrayList<String> mCurrentRelatedContacts = null;
	private int mLayoutResourceId;
	private String currentConstraint = null;
	private String currentAccount = null;
    /**
     * Snapshot of mValues taken at the first filtering pass and used as the source for every later
     * pass.
     */
    protected ArrayList<NativeContact> mOriginalValues;
    	
	/**
	 * Leaves mCurrentRelatedContacts null, so rows start unchecked and the click listeners skip
	 * the list updates. Sorting by checked state would need that list.
	 */
	public NativeContactAdapter (Context context, int textViewResourceId, ArrayList<NativeContact> objects) {
		mContext = context;
		mValues = objects;
		mLayoutResourceId = textViewResourceId;
        if (mValues == null) {
            mValues = new ArrayList<NativeContact>();
        }

	}
	
	public NativeContactAdapter (Context context, int textViewResourceId, ArrayList<NativeContact> objects, ArrayList<String> relatedContacts) {
		mContext = context;
		mLayoutResourceId = textViewResourceId;
		mValues = objects;
		mOriginalRelatedContacts = relatedContacts;
		mCurrentRelatedContacts = relatedContacts;
		if (mCurrentRelatedContacts == null) {
			mCurrentRelatedContacts = new ArrayList<String>();
		}
        if (mValues == null) {
            mValues = new ArrayList<NativeContact>();
        }
		// Puts contacts already related at the top before the list is first drawn.
		Collections.sort(mValues, new CheckedComparator());
	}

	
	@Override
	public int getCount() {
		return mValues.size();
	}

	@Override
	public Object getItem(int position) {
		return mValues.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public ArrayList<String> getRelatedList() {
		return mCurrentRelatedContacts;
	}

	/**
	 * Inflates a new view on every call, so check states and hidden fields are never inherited
	 * from another contact.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater vi = (LayoutInflater)mContext.getSystemService
			      (Context.LAYOUT_INFLATER_SERVICE);
		View v = vi.inflate(mLayoutResourceId, null);
		if (mLayoutResourceId == R.layout.related_list_item || mLayoutResourceId == R.layout.related_list_item_selection) {
			NativeContact nc = (NativeContact)getItem(position);
			LinearLayout ll;
			if (mLayoutResourceId == R.layout.related_list_item) {
				 ll = (LinearLayout)v.findViewById(R.id.related_record_frame);
			} else {
				 ll = (LinearLayout)v.findViewById(R.id.related_selection);
			}
			
			TextView name = (TextView)ll.findViewById(R.id.related_record_name);
			name.setText(nc.getName());
			
			TextView phone = (TextView)ll.findViewById(R.id.related_record_phone);
			if (nc.getPhones().size() == 0) {
				// Zero height as well as GONE so the empty field takes no space.
				phone.setHeight(0);
				phone.setVisibility(View.GONE);
			} else {
				phone.setText(nc.getPhones().get(0));
			}
			
			TextView mobile = (TextView)ll.findViewById(R.id.related_record_mobile);
			// The mobile is hidden when it is the number already shown as the phone.
			if (nc.getMobiles().size() == 0 || (nc.getPhones().size() > 0 && nc.getMobiles().get(0).equals(nc.getPhones().get(0)))) {
				mobile.setHeight(0);
				mobile.setVisibility(View.GONE);
			} else {
				mobile.setText(nc.getMobiles().get(0));
			}
			
			TextView email = (TextView)ll.findViewById(R.id.related_record_email);
			if (nc.getEmails().size() == 0) {
				email.setHeight(0);
				email.setVisibility(View.GONE);
			} else {
				email.setText(nc.getEmails().get(0));
			}	
			
			if (nc.getPhoto() != null) {
				try {
					ImageView image = (ImageView) v.findViewById(R.id.contact_photo);
					// Opens the photo stream for the contact's URI and decodes it; any error is
					// swallowed, leaving the layout's default image.
					InputStream photo_stream = ContactsContract.Contacts.openContactPhotoInputStream(mContext.getContentResolver(), nc.getPhoto());
					BufferedInputStream buf =new BufferedInputStream(photo_stream);
					Bitmap my_btmp = BitmapFactory.decodeStream(buf);
					image.setImageBitmap(my_btmp);
					buf.close();
					photo_stream.close();
				} catch (Exception e) {
				}
			}
			
			if (mLayoutResourceId == R.layout.related_list_item_selection) {
				CheckBox box = (CheckBox)v.findViewById(R.id.related_check_box);
				String id = ((NativeContact)getItem(position)).getId();
				// The box starts checked only when this contact's id is in the related list, and
				// the ListView's checked state is set to match.
				if (mCurrentRelatedContacts != null && mCurrentRelatedContacts.indexOf(id) >= 0) {
					box.setChecked(true);
				}
				((ListView)parent).setItemChecked(position, box.isChecked());
				v.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		            	// Reads the id from the row's tag, which is set once the listener is
		            	// attached, so each row toggles its own contact.
		            	String id = (String)v.getTag();
		            	CheckBox box = (CheckBox)v.findViewById(R.id.related_check_box);
		            	if (box.isChecked()) {
		            		box.setChecked(false);
		            		// Unchecking removes the id and checking adds it only if absent, so
		            		// the list never holds the same id twice.
		            		if (mCurrentRelatedContacts != null && mCurrentRelatedContacts.indexOf(id) >= 0) {
		            			mCurrentRelatedContacts.remove(mCurrentRelatedContacts.indexOf(id));
		            		}
		            	} else {
		            		box.setChecked(true);
		            		if (mCurrentRelatedContacts != null && mCurrentRelatedContacts.indexOf(id) < 0) {
		            			mCurrentRelatedContacts.add(id);
		            		}
		            	}
		            	
		            }
		         });
				v.setTag(id);
			}
			
			if (mLayoutResourceId == R.layout.related_list_item) {
				// In the plain related layout the highlight follows the ListView's checked state
				// instead of a checkbox.
				if (((ListView) parent).isItemChecked(position)) {
					v.setBackgroundColor(mContext.getResources().getColor(R.color.related_blue_light));
				} else {
					v.setBackgroundResource(R.color.related_list_item);
				}
			}
			
		} else {

			// Assumes any other layout's root is a CheckedTextView.
			CheckedTextView view = (CheckedTextView)v;
			view.setText(((NativeContact)getItem(position)).getName());
			String id = ((NativeContact)getItem(position)).getId();
			// Pre-checks the name when the contact is already related; the click listener below
			// keeps the list and the check mark in step.
			if (mCurrentRelatedContacts != null && mCurrentRelatedContacts.indexOf(id) >= 0) {
				view.setChecked(true);
			}
			view.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	CheckedTextView tv = (CheckedTextView)v;
	            	String id = (String)tv.getTag();
	            	
	            	if (tv.isChecked()) {
	            		tv.setChecked(false);
	            		if (mCurrentRelatedContacts != null && mCurrentRelatedContacts.indexOf(id) >= 0) {
	            			mCurrentRelatedContacts.remove(mCurrentRelatedContacts.indexOf(id));
	            		}
	            	} else {
	            		tv.setChecked(true);
	            		if (mCurrentRelatedContacts != null && mCurrentRelatedContacts.indexOf(id) < 0) {
	            			mCurrentRelatedContacts.add(id);
	            		}
	            	}
	            }
	         });
			view.setTag(id);
		}
		return v;
	}


    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {

            //Invoked in a worker thread to filter the data according to the
            //constraint.
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();
                List<NativeContact> FilteredArrList = new ArrayList<NativeContact>();

                if (mOriginalValues == null) {
                    // Copies mValues only once, so contacts added to mValues after the first
                    // filter are not in later results.
                    mOriginalValues = new ArrayList<NativeContact>(mValues); // saves the original data in mOriginalValues
                }
                
                if (constraint != "Search") {
                		// Only the "Search" constraint is handled.
                		return results;	
                         
                }
                
                /********
                *
                *  If neither a name nor an account constraint is set returns the mOriginalValues(Original) values
                *  else does the Filtering and returns FilteredArrList(Filtered)
                *
                ********/
                if (currentConstraint == null || currentConstraint.length() == 0) {
                		if (currentAccount == null || currentAccount.length() == 0) {
	                    //No constraint is set, return the original values
	                    results.count = mOriginalValues.size();
	                    results.values = mOriginalValues;
	                    return results;
                		}
                }
                // Lets an account-only filter proceed: an empty name string is contained in every
                // name.
                if (currentConstraint == null) currentConstraint = "";


                // Lowercases the stored constraint in place, so it stays lowercased for later
                // passes.
                currentConstraint = currentConstraint.toLowerCase();
                for (int i = 0; i< mOriginalValues.size(); i++) {
                    NativeContact c = mOriginalValues.get(i);

                    // match on the contact name and, if set, the account ("All" sets none)
                    String data = c.getName();
                    if (data == null) data = "";
                    // Case-insensitive substring match: constraint "ann" matches "Joanne". When an
                    // account is set, the contact's account must equal it exactly.
                    if (data.toLowerCase().contains(currentConstraint) &&
                    	(currentAccount == null || currentAccount.length() == 0 || currentAccount.equals(c.getAccount()))) {
                        FilteredArrList.add(c);
                    }
                }
                // set the Filtered result to return
                results.count = FilteredArrList.size();
                results.values = FilteredArrList;
                return results;
            }



            /**
             * Invoked in the UI thread to publish the filtering results and refresh the listview.
             */
            @SuppressWarnings("unchecked")
			@Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Swaps in the result list itself, so later add, remove and sort calls change the
                // filtered list, not the snapshot.
                mValues = (ArrayList<NativeContact>) results.values;
                notifyDataSetChanged();
            }
        };
        return filter;
    }

    /**
     * Appends to the list currently shown without re-sorting.
     */
    public void addRelatedContact(NativeContact contact) {
    	mValues.add(contact);
    	notifyDataSetChanged();
    }
    
    public void removeRelatedContact(NativeContact contact) {
    	mValues.remove(contact);
    	notifyDataSetChanged();
    }

    public void sortChecked() {
    	Collections.sort(mValues, new CheckedComparator());
    	notifyDataSetChanged();
    }
    
    public void sortName() {
    	if (mValues != null) {
    		Collections.sort(mValues, new NameComparator());
    		notifyDataSetChanged();
    	}
    }

    class CheckedComparator implements Comparator<NativeContact> {
    	@Override
		public int compare(NativeContact l1, NativeContact l2) {
    		// Orders checked contacts before unchecked ones, with checked pairs ordered by name
    		// ignoring case. Unchecked pairs compare equal, and because Collections.sort is stable
    		// they keep their existing order.
    		return (mCurrentRelatedContacts.contains(l1.getId()) && mCurrentRelatedContacts.contains(l2.getId())) ? l1.getName().compareToIgnoreCase(l2.getName()) :
    			   (mCurrentRelatedContacts.contains(l1.getId()) && !mCurrentRelatedContacts.contains(l2.getId())) ? -1 :
	   			   (!mCurrentRelatedContacts.contains(l1.getId()) && !mCurrentRelatedContacts.contains(l2.getId())) ? 0 : 1;
    	}
    }
    
    class NameComparator implements Comparator<NativeContact> {
    	@Override
		public int compare(NativeContact l1, NativeContact l2) {
    		// Case-insensitive name order; assumes every name is non-null.
    		return (l1.getName().compareToIgnoreCase(l2.getName()));
    	}
    }

	/**
	 * Only stored; it takes effect on the next filtering pass.
	 */
	public void setFilterConstraint(String constraint) {
		currentConstraint = constraint;
	}

	public void setAccountConstraint(String accountConstraint) {
		currentAccount = accountConstraint;
	}

}
