/*
 * Supplies a month grid to an adapter view: seven weekday header cells, then blank cells up to the
 * weekday of the 1st, then one cell per day of the month. The constructor works out from the given
 * date the column of the 1st, the month length, a 0/1 type per day, and today's index when that
 * date falls in the current month. getView colors each day cell from the caller's color strings,
 * falling back to VariableStorage colors by type, and shows the count strings. All position
 * arithmetic first subtracts the 7 header cells and then the iStart blanks.
 */
package com.galvalor.mycreativediary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class DayAdapter extends BaseAdapter {
    /**
     * Day labels "1" to the month length; index 0 is the 1st, and the same zero-based index is
     * used for every per-day array.
     */
    private String[] sDates;
    /**
     * Caller's per-day count strings, read by day index in getView, so they need at least one
     * entry per day of the month.
     */
    private final String[] sCounts;
    /**
     * Caller's per-day colors as decimal int strings; null, empty or "0" means the cell takes its
     * type color instead.
     */
    private final String[] sColors;
    private Context context;
    /**
     * True when the default calendar starts weeks on Monday; it shifts both the header labels and
     * the blank offset.
     */
    private boolean bFirstMonday;
    /**
     * Per-day type chosen from the weekday column: 1 picks VariableStorage.colorFree, 0 picks
     * colorWork.
     */
    private int[] iTypes;
    /**
     * Number of blank cells before the 1st, 0 to 6, which is the 1st's column in the header's week
     * order.
     */
    private int iStart;
    /**
     * Zero-based index of today in the shown month, or -1 when the shown month is not the current
     * one.
     */
    private final int today;

    public DayAdapter(Context context, String[] counts, String[] colors, Date currentDate) {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdfDay = new SimpleDateFormat("d");
        SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM");
        String sToday = sdFormat.format(new Date());
        // The month is matched by comparing year-month strings; when they match and today is the
        // 15th, today becomes 14.
        if (sToday.equals(sdFormat.format(currentDate))) this.today = Integer.parseInt(sdfDay.format(new Date())) - 1;
            else this.today = -1;
        
        this.context = context;
        this.sCounts = counts;
        this.sColors = colors;
        c.setTime(currentDate);
        c.set(Calendar.DAY_OF_MONTH, 1);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
        iStart = c.get(Calendar.DAY_OF_WEEK);
        bFirstMonday = c.getFirstDayOfWeek() == Calendar.MONDAY;
        // Converts to a zero-based column: with Monday first, Monday 2 becomes 0 and Sunday 1
        // becomes -1, then 6; with Sunday first, Sunday 1 becomes 0 and Saturday 7 becomes 6.
        if (bFirstMonday) {
            iStart -= 2;
            if (iStart == -1) iStart = 6;
        } else {
            iStart--;
            if (iStart == -1) iStart = 6;
        }

        // Moving to the 1st of the next month and back one day lands on this month's last day,
        // whose day number is the month length, such as 30 or 31.
        c.add(Calendar.MONTH, 1);
        c.add(Calendar.DATE, -1);
        int len = Integer.parseInt(sdfDay.format(c.getTime()));            
        sDates = new String[len];
        iTypes = new int[len];
        int day = iStart;
        for (int i = 0; i < len; i++) {
            sDates[i] = String.valueOf(i + 1);
            // With Monday first, columns 5 and 6 (Saturday, Sunday) get type 1; with Sunday first,
            // columns 0 and 6 (Sunday, Saturday) do.
            if (bFirstMonday) {
                if (day > 4) iTypes[i] = 1;
                    else iTypes[i] = 0;
            } else {
                if (day < 1 || day > 5) iTypes[i] = 1;
                    else iTypes[i] = 0;
            }
            day++;
            // Wraps the column back to 0 after the seventh weekday.
            if (day >= 7) day = 0;
        }
    }

    @Override
    public int getCount() {
        // For example, a 31-day month starting in column 3 gives 31 + 7 + 3 = 41 cells.
        return sDates.length + 7 + iStart;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Returns the day number for day cells; header and blank positions give a negative index
        // and return 0.
        position -= 7;
        if (position - iStart >= 0) return Long.parseLong(sDates[position - iStart]);
            else return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // No cell can be tapped while VariableStorage.bInScroll is set, and header and blank cells
        // are never enabled; the base check uses the original position.
        if (!VariableStorage.bInScroll) {
            position -= 7;
            if (position - iStart >= 0)
                if (!sDates[position - iStart].isEmpty())
                    if (super.isEnabled(position + 7)) return true;
        }
        return false;
    }

    @Override
    public int getViewTypeCount() {
        // Three kinds, matching the values returned by getItemViewType.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Header, blank and day cells are recycled only as cells of their own kind.
        if (position < 7) return 0;
            else if (position - 7 < iStart) return 1;
        return 2;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A cell is built only when no view is recycled; a recycled cell of the same kind is
        // filled again for this position.
        if (position < 7) {     //days
            // Each header label is the abbreviated weekday of a fixed date whose day number is
            // taken from the column, and it is shifted by one when weeks start on Monday, so the
            // labels follow the same week order as iStart.
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat sdfw = new SimpleDateFormat("EEE");
            try {
                if (bFirstMonday) date = sdf.parse("2011-08-0" + (position + 1));
                    else date = sdf.parse("2011-08-0" + position);
            } catch (ParseException e) {
                // If parsing fails, date keeps the current time, so the label shows today's
                // weekday.
                e.printStackTrace();
            }
            if (convertView == null) convertView = inflater.inflate(R.layout.day_name, null);
            TextView tvName = convertView.findViewById(R.id.name);
            tvName.setText(sdfw.format(date));
        } else {
            position -= 7;
            if (position < iStart) {
                if (convertView == null) convertView = inflater.inflate(R.layout.day_empty, null);
            } else {
                // Zero-based index into sDates, sCounts, sColors and iTypes.
                int day = position - iStart;
                if (convertView == null) convertView = inflater.inflate(R.layout.day_back, null);
                View vBack = convertView.findViewById(R.id.back);    //main square
                TextView dt = convertView.findViewById(R.id.date);
                TextView ct = convertView.findViewById(R.id.count);
                GradientDrawable gd = new GradientDrawable();
                gd.setShape(GradientDrawable.OVAL);
                // An explicit color is parsed as a signed decimal int, so ARGB values with alpha
                // appear as negative numbers.
                if (sColors[day] != null && !sColors[day].isEmpty() && !sColors[day].equals("0"))
                    gd.setColor(Integer.parseInt(sColors[day]));
                else {  //no color - apply slot color
                    if (iTypes[day] == 0) gd.setColor(VariableStorage.colorWork);
                        else gd.setColor(VariableStorage.colorFree);
                }
                // Only today's cell gets an outline; a today of -1 matches no index.
                if (today == day) gd.setStroke(3, VariableStorage.colorToday);
                vBack.setBackgroundDrawable(gd);
                dt.setText(sDates[day]);                
                // Clears the count for empty entries so that a recycled cell does not keep an old
                // number.
                if (sCounts[day] != null && !sCounts[day].isEmpty()) ct.setText(sCounts[day]);
                    else ct.setText("");
            }
        }
        return convertView;
    }
}
