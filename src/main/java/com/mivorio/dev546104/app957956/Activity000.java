package com.mivorio.dev546104.app957956;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen (the launcher activity): lists the screens named in R.array.activity_000_classes
 * by their "<Class>_activity_title" strings and opens the one chosen. It is the parent that every
 * screen's Up returns to.
 */
public class Activity000 extends Activity implements AdapterView.OnItemClickListener {
    /**
     * Holds the full class names in list order; onItemClick indexes it by the clicked row.
     */
    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_000);
        setTitle(R.string.Activity000_activity_title);
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            // Keeps the part after the last dot, e.g. "com.x.Player" gives "Player". A name
            // without a dot stays whole, since lastIndexOf gives -1.
            String simpleName = classNames[i].substring(classNames[i].lastIndexOf('.') + 1);
            // Each listed class needs a "<SimpleName>_activity_title" string, or getString fails
            // on identifier 0.
            titles[i] = getString(getResources().getIdentifier(simpleName + "_activity_title", "string", getPackageName()));
        }
        ListView list = (ListView) findViewById(R.id.activity_000_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The rows hold the titles in classNames order, so position picks that screen's full class
        // name.
        startActivity(new Intent().setClassName(this, classNames[position]));
    }
}
