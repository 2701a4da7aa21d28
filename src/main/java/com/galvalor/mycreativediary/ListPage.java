/*
 * Shows the pages of one diary day and lets the user open, add or delete them. onCreate reads the
 * day and the skip flag from the intent. onResume then builds one of two lists: the day's pages
 * between an all-day entry and an add-new entry, or every page type when the day is empty or skip
 * was set. A click opens the day's feed, restarts this screen in type-choosing mode, or opens a
 * Page_ activity named by the page type, inserting a new pages row first when a type was chosen. A
 * long click deletes a page and rebuilds the list through onResume.
 */
package com.galvalor.mycreativediary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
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

import com.google.android.gms.analytics.HitBuilders;
import com.galvalor.mycreativediary.pageController.PagesAdapter;

import java.text.SimpleDateFormat;

/*
* Слайд создания новой страницы с элементами
*/
public class ListPage extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Being public and static it is shared by every instance; when false, onResume finishes this
     * activity.
     */
    public static boolean bBack = true;

    /**
     * Names for page types from 1000 up, indexed by type minus 1000; only type 1000 has an entry.
     */
    private String[] sViewNames;
    /* Для какой даты создавать страницу */
    private String sDate;
    /* Добавляем новую страницу */
    private boolean bAdd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_page);
        this.findViewById(R.id.screen).setBackgroundColor(VariableStorage.bgColor);
        sViewNames = new String[]{this.getString(R.string.title_activity_page_1000)};
        // The day is compared with strftime('%Y-%m-%d', create_date), so it must be in that
        // year-month-day form for the query to match any page.
        sDate = this.getIntent().getStringExtra("day");
        // skip set to true starts this screen in type-choosing mode even when the day already has
        // pages.
        bAdd = this.getIntent().getBooleanExtra("skip", false);
        if (!VariableStorage.bSubscribed) Utils.showAds(VariableStorage.ads);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The type names are indexed by type minus 1 below, so they must exist before the list is
        // built.
        if (VariableStorage.sNames == null) Utils.initSnames(getApplicationContext());
        // finish() does not return, so the list is still built below before the activity closes.
        if (!bBack) this.finish();
        TextView Title = this.findViewById(R.id.title);
        if (VariableStorage.dbDiary == null) Utils.dbConnect(this.getApplicationContext(), this);
        // Rows come back in id order, which is the order the list shows them.
        Cursor c = VariableStorage.dbDiary.rawQuery(
                "SELECT id, type FROM pages WHERE strftime('%Y-%m-%d', create_date) = ? ORDER BY id", new String[]{sDate});
        int i = 0;
        long[] values;
        String[] names;

        // A day with pages lists them unless type-choosing mode is on; a day with none falls to
        // the type list, which also turns bAdd on for later resumes.
        if (c.moveToFirst() && !bAdd) {
            Title.setText(R.string.add_page_title);
            bAdd = false;
            // Two extra slots hold the all-day entry at index 0 and the add-new entry at the end;
            // with 3 pages, entries 1 to 3 are the pages and entry 4 is add-new.
            names = new String[c.getCount() + 2];
            values = new long[c.getCount() + 2];
            values[0] = -2;
            names[0] = this.getString(R.string.all_day);
            i = 1;
            do {
                int t = c.getInt(1);
                values[i] = c.getInt(0);
                // Types below 1000 take their name from sNames[t - 1], so type 3 shows sNames[2];
                // type 1000 uses sViewNames[0].
                if (t < 1000) {
                    if (t != 1) {
                        names[i] = VariableStorage.sNames[t - 1];
                    } else {
                        // A type 1 page gets the value of its 'text' field appended after a space;
                        // without such a field only the type name shows.
                        Cursor cn = VariableStorage.dbDiary.rawQuery(
                                "SELECT value FROM fields WHERE page_id = ? AND eid = 'text'",
                                new String[]{c.getString(0)});
                        names[i] = VariableStorage.sNames[t - 1];
                        if (cn.moveToFirst()) names[i] = String.format("%s %s", names[i], cn.getString(0));
                        cn.close();
                    }
                } else names[i] = sViewNames[t - 1000];
                i++;
            } while (c.moveToNext());
            // i is now the page count plus one, the last slot.
            values[i] = -1;
            names[i] = this.getString(R.string.add_new);
            c.close();
        } else {
            c.close();
            Title.setText(R.string.choose_page);
            bAdd = true;
            // Each value is i + 1, the type number, so position 0 chooses type 1; onItemClick
            // inserts a page with this value as its type.
            values = new long[VariableStorage.sNames.length];
            names = new String[VariableStorage.sNames.length];
            while (i < VariableStorage.sNames.length) {
                values[i] = i + 1;
                names[i] = VariableStorage.sNames[i];
                i++;
            }
        }
        ListView list = this.findViewById(R.id.pageList);
        // The last argument is true when existing pages are listed rather than page types.
        list.setAdapter(new PagesAdapter(values, names, this, !bAdd));
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String pageType = "error";
        // The id is compared with the entries onResume placed in the values array: -2 and -1 are
        // markers, and other ids are page ids in page mode or type numbers in type mode.
        int pageId = (int) id;
        switch ((int) id) {
            // показать весь день
            case -2:
                Intent feedIntent = new Intent(this.getApplicationContext(), FeedPage.class);
                feedIntent.putExtra("begin", sDate);
                startActivity(feedIntent);
                // The finished list is gone from the back stack, so back from the feed does not
                // return here.
                this.finish();
                break;
            // добавить страницу
            case -1:
                Intent addIntent = new Intent(this.getApplicationContext(), ListPage.class);
                addIntent.putExtra("day", sDate);
                addIntent.putExtra("skip", true); // сразу показываем выбор типа страницы
                startActivity(addIntent);
                // This instance closes, so only the new type-choosing instance stays on the stack.
                this.finish();
                break;
            // выбор страницы
            default:

                // In page mode the stored type of the page picks the activity; if no row matches,
                // pageType stays "error".
                if (!bAdd) {
                    Cursor pg = VariableStorage.dbDiary.rawQuery("SELECT type FROM pages WHERE id = ?", new String[]{String.valueOf(id)});
                    if (pg.moveToFirst()) pageType = pg.getString(0);
                    pg.close();
                } else {
                    // In type mode the id is the chosen type, and pageId becomes the row id from
                    // insert, which SQLiteDatabase returns as -1 when the insert fails.
                    pageType = String.valueOf(id);
                    // записываем новую страницу в базу данных
                    ContentValues cv = new ContentValues();
                    cv.put("type", id);
                    cv.put("create_date", sDate);
                    pageId = (int) VariableStorage.dbDiary.insert("pages", null, cv);
                    // для типов 10 и 13 добавляем страницу типа 1000 за последний день, если её ещё нет
                    if (id == 10 || id == 13) {
                        // dLastDay is formatted in the same year-month-day form that the count
                        // query compares against.
                        String date = (new SimpleDateFormat("yyyy-MM-dd")).format(VariableStorage.dLastDay);
                        Cursor ys = VariableStorage.dbDiary.rawQuery(
                                "SELECT count(*) as cnt FROM pages WHERE type=1000 AND strftime('%Y-%m-%d', create_date) = ?",
                                new String[]{date});
                        // A type 1000 row is added only when the count is zero or no row came
                        // back.
                        if (!ys.moveToFirst() || ys.getInt(0) == 0) {
                            // cv is reused, so it is cleared to drop the earlier type and date.
                            cv.clear();
                            cv.put("type", 1000);
                            cv.put("create_date", date);
                            VariableStorage.dbDiary.insert("pages", null, cv);
                        }
                        ys.close();
                    }
                }
                try {
                    VariableStorage.sTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("New page" + pageType)
                            .build());
                    // The font size preference falls back to 1 when never saved and is stored
                    // globally before the page opens.
                    VariableStorage.fActualFontMagnifier = getSharedPreferences("com.galvalor.mycreativediary", MODE_PRIVATE).getFloat("FontSize", 1);
                    // переходим на страницу с актуальным наполнением
                    Intent pageIntent = new Intent(this.getApplicationContext(), Class.forName("com.galvalor.mycreativediary.pageController.Page_" + pageType));
                    // iActualPage is set only after the class was found.
                    VariableStorage.iActualPage = Integer.parseInt(pageType);
                    pageIntent.putExtra("page_id", pageId);
                    startActivity(pageIntent);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                break;
        }
    }


    @Override
    public boolean onItemLongClick(AdapterView<?> pages, View view, int position, final long id) {
        // в списке типов страниц нечего удалять
        if (bAdd) return false;
        // показываем диалог удаления страницы
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(R.string.delete);
        adb.setMessage(R.string.are_you_sure);
        adb.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Toast toast = Toast.makeText(getApplicationContext(), R.string.cancel_delete, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
        adb.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Fields and colour rows are keyed by page_id and the page row by id, so all three
                // deletes use the same long-clicked id.
                VariableStorage.dbDiary.delete("fields", "page_id = ?", new String[]{String.valueOf(id)}); // удаляем поля страницы
                VariableStorage.dbDiary.delete("pages", "id = ?", new String[]{String.valueOf(id)}); // удаляем саму страницу
                VariableStorage.dbDiary.delete("page_colors", "page_id = ?", new String[]{String.valueOf(id)}); // удаляем настройки цвета страницы (если таковые имеются)
                Toast toast = Toast.makeText(getApplicationContext(), R.string.ok_delete, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                //обновляем список
                onResume();
            }
        });
        adb.show();
        // Returning true consumes the long click, so no item click follows it.
        return true;
    }
}
