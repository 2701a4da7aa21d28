/*
 * Shows every diary page of one type as a numbered list, labelled by the page's text field or,
 * when it has none, by its creation day. Tapping an entry opens the activity class named Page_
 * followed by the type number, passing that page's id. A long press asks for confirmation, then
 * deletes the page's rows from three tables and rebuilds the screen.
 */
package com.galvalor.mycreativediary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvalor.mycreativediary.pageController.PagesAdapter;

public class IdeaPage extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * The page type from the intent, counted from 1: it indexes sNames at iType - 1 and forms the
     * Page_ class name.
     */
    private int iType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list_page);

        // Filled here if no earlier screen has done so, since the title needs sNames.
        if ( VariableStorage.sNames == null )
            Utils.initSnames(getApplicationContext());

        findViewById(R.id.screen).setBackgroundColor(VariableStorage.bgColor);

        // Sent as a long and narrowed to int; a missing extra gives type 1.
        iType = (int) getIntent().getLongExtra("page_type", 1);

        TextView title = findViewById(R.id.title);
        title.setText(String.format("%s %s", getString(R.string.all_pages), VariableStorage.sNames[iType - 1]));

        // The queries below need an open database.
        if ( VariableStorage.dbDiary == null )
            Utils.dbConnect(getApplicationContext(), null);

        // Now pages of this type
        Cursor myCursor = VariableStorage.dbDiary.rawQuery("SELECT id, strftime('%Y.%m.%d', create_date) as day FROM pages WHERE type = ? ORDER BY id",
                new String[] {String.valueOf(iType)});

        // An empty result leaves the list without an adapter, so nothing is shown.
        if  ( myCursor.moveToFirst() ) {
            int i = 0;
            String[] names = new String[myCursor.getCount()];
            long[] ids = new long[myCursor.getCount()];

            do {
                // One extra query per page for its 'text' field. Label numbers follow list
                // position, not page id: a third page whose text is "Sunset" reads "3. Sunset".
                Cursor cursor = VariableStorage.dbDiary.rawQuery("SELECT value " +
                        "FROM fields " +
                        "WHERE page_id = ? AND eid = 'text'", new String[]{myCursor.getString(0)});

                if ( cursor.moveToFirst() )
                    names[i] = String.format("%s. %s", String.valueOf(i + 1), cursor.getString(0));
                else
                    names[i] = String.format("%s. %s", String.valueOf(i + 1),  myCursor.getString(1));

                cursor.close();
                // ids and names share index i, so each label is handed to the adapter with its
                // page id.
                ids[i] = myCursor.getInt(0);
                ++i;
            } while (myCursor.moveToNext());

            ListView pageList = findViewById(R.id.pageList);
            pageList.setAdapter(new PagesAdapter(ids, names, this, false));
            pageList.setOnItemClickListener(this);
            pageList.setOnItemLongClickListener(this);
        }
        myCursor.close();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Type 2, for instance, opens pageController.Page_2; a type without such a class only
        // prints the exception and stays here.
        String className = "com.galvalor.mycreativediary.pageController.Page_" + iType;
        try {
            Intent intent = new Intent(getApplicationContext(), Class.forName(className));
            VariableStorage.iActualPage = iType;
            intent.putExtra("page_id", (int)id);
            // Font scale from preferences, 1 when never set.
            VariableStorage.fActualFontMagnifier = getSharedPreferences("com.galvalor.mycreativediary", MODE_PRIVATE).getFloat("FontSize", 1);
            startActivity(intent);
            finish();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.delete);
        builder.setMessage(R.string.are_you_sure);
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Toast toast = Toast.makeText(getApplicationContext(), R.string.cancel_delete, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Delete
                VariableStorage.dbDiary.delete("fields", "page_id = ?", new String[]{String.valueOf(id)});
                // Each table is cleared with its own delete call, matching rows by page id.
                VariableStorage.dbDiary.delete("pages", "id = ?", new String[]{String.valueOf(id)});
                VariableStorage.dbDiary.delete("page_colors", "page_id = ?", new String[]{String.valueOf(id)});

                Toast toast = Toast.makeText(getApplicationContext(), R.string.ok_delete, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                // Rebuild the list without the deleted page
                recreate();
            }
        });
        builder.show();
        // Returning true consumes the long press, so onItemClick does not also fire.
        return true;
    }
}
