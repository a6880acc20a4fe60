/*
 * Binds each imported contact to a card layout that shows a name spinner and lists of its phone
 * numbers and email addresses. The spinner's choice is written back into the contact through
 * selectName, so each card keeps its chosen name as views are recycled during scrolling. The phone
 * and email lists are each bound by a new DetailAdapter, labelled with text from DataManager.
 */
package com.raldedor.athome.data.adapters.importcards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import com.raldedor.athome.AtHomeApplication;
import com.raldedor.athome.R;
import com.raldedor.athome.data.DataManager;
import com.raldedor.athome.data.ImportedContact;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies card information from imported cards to layouts
 */
public class CardAdapter extends ArrayAdapter<ImportedContact> {

    private int mLayoutResourceId;
    private ArrayList<ImportedContact> mItems;

    private ListView mListView;
    private DataManager mData;

    public CardAdapter(Context context, int textViewResourceId,
            List<ImportedContact> objects) {
        super(context, textViewResourceId, objects);
        this.mLayoutResourceId = textViewResourceId;
        // The list passed in must be an ArrayList, or this cast throws ClassCastException.
        this.mItems = (ArrayList<ImportedContact>) objects;
        // The application object must be an AtHomeApplication; its DataManager supplies the label
        // text for the detail lists.
        this.mData = ((AtHomeApplication)context.getApplicationContext()).getData();
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {

        final CardAdapter adapter = this;
        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate the layout only when no view is recycled
        if (v == null) {
            v = vi.inflate(mLayoutResourceId, null);
        }

        // Name spinner
        Spinner nameSpinner = (Spinner) v.findViewById(R.id.recordNameSpinner);
        ImportedContact item = getItem(position);
        // The listener of this position is attached before the selection is set, so a recycled
        // view never reports the selection to the card it showed before.
        final int cardPosition = position;
        nameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                 // Here position is the spinner entry, while cardPosition is the list row captured
                 // for this bind.
                 adapter.getItem(cardPosition).selectName(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, item.getNames());
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        nameSpinner.setAdapter(dataAdapter);
        // A stored choice is restored on the spinner. A card with no choice yet (a negative index)
        // has its first name recorded, which matches the spinner's default first entry.
        if (getItem(position).getSelectedIndex()>=0) {
            nameSpinner.setSelection(getItem(position).getSelectedIndex());
        } else {
            getItem(position).selectName(0);
        }

        // 'X' button to remove card is hidden
        Button deleteButton = (Button) v.findViewById(R.id.recordNameRemoveCard);
        // Hidden on every bind, so recycled views stay hidden too.
        deleteButton.setVisibility(View.GONE);

        // Display phone numbers
        ListView phoneslv = (ListView) v.findViewById(R.id.recordPhones);
        // A new DetailAdapter is built on every bind over the list item.getPhones() returns,
        // labelled from the "phone" key in the "panels" group.
        DetailAdapter phonesAdapter = new DetailAdapter(getContext(), R.layout.dialog_import_cards_detail, item.getPhones(), mData.getLabel("phone","panels"));
        phoneslv.setAdapter(phonesAdapter);

        // Display emails
        ListView emailslv = (ListView) v.findViewById(R.id.recordEmails);
        DetailAdapter emailsAdapter = new DetailAdapter(getContext(), R.layout.dialog_import_cards_detail, item.getEmails(), mData.getLabel("email","panels"));
        emailslv.setAdapter(emailsAdapter);

        return v;
    }

    public void setListView(ListView lv) {
        mListView = lv;
    }

}
