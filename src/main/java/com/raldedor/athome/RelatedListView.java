/*
 * A plain ListView subclass that adds only a context-only constructor.
 */
package com.raldedor.athome;

import android.content.Context;
import android.widget.ListView;

public class RelatedListView extends ListView{

    public RelatedListView(Context context) {
        super(context);
    }

 }
