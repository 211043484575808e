/*
 * Shows the meeting-time slots held in mainClass as swipeable list rows and turns row actions into
 * edits of those slots. Slot i is the pair avaiStart.get(i) and avaiEnd.get(i), both epoch
 * milliseconds, so the two lists must stay the same length and in the same order. getView formats
 * each pair into a time-range title and a duration and date subtitle. It also wires the row's
 * hidden buttons to MainActivity dialogs, removal, or a calendar insert. The voting flag picks
 * which buttons appear and whether the star count is shown. generate() must follow any change to
 * the lists so the rows, empty state and open swipe items catch up.
 */
package com.quabetor.whentomeet;

import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fortysevendeg.swipelistview.SwipeListView;

import java.text.DateFormatSymbols;
import java.util.Date;
import java.util.GregorianCalendar;

public class AvailabilityAdapter extends BaseAdapter {

    private Context context;
    private MainClass mainClass;
    private SwipeListView swipeListView;
    private MainActivity mainActivity;
    private boolean voting;
    private boolean paid;

    /**
     * Scratch calendars reused by every getView call and overwritten for each row, so they only
     * hold the current row's times during that call.
     */
    private GregorianCalendar start = new GregorianCalendar();
    private GregorianCalendar end = new GregorianCalendar();

    private int dayOfWeek;
    private int durationHours;
    private int durationMinutes;
    private double duration;

    private String itemTitle;
    private String itemSubtitle;

    /**
     * These fields point at the buttons of whichever row was bound last; the click listeners read
     * only the position captured when they were created, never these fields.
     */
    private Button startButton;
    private Button endButton;
    private Button removeButton;
    private Button appointmentButton;
    private Button splitButton;


    public AvailabilityAdapter(Context context, MainClass mainClass,
                               SwipeListView swipeListView,
                               MainActivity mainActivity,
                               boolean voting, boolean paid) {
        this.context = context;
        this.mainClass = mainClass;
        this.swipeListView = swipeListView;
        this.mainActivity = mainActivity;
        this.voting = voting;
        this.paid = paid;
    }

    /**
     * Expects "HH:MM" as getView builds it; in 24-hour mode the string is returned unchanged,
     * otherwise the hour is converted, e.g. "00:30" gives "12:30 AM", "12:00" gives "12:00 PM" and
     * "13:05" gives "1:05 PM", with the hour no longer zero-padded.
     */
    public String AM_PM(String time) {
        String timeAM_PM = time;
        if (!DateFormat.is24HourFormat(context)) {
            String[] timeArray = time.split(":");
            String hour = "12";
            // Hours 0 and 12 keep the preset "12"; every other hour is taken mod 12, so 17 becomes
            // 5.
            if (Integer.parseInt(timeArray[0]) != 0 && Integer.parseInt(timeArray[0]) != 12) {
                hour = Integer.toString(Integer.parseInt(timeArray[0]) % 12);
            }
            if (Integer.parseInt(timeArray[0]) >= 12) {
                timeAM_PM = hour + ":" + timeArray[1] + " PM";
            } else {
                timeAM_PM = hour + ":" + timeArray[1] + " AM";
            }
        }

        return timeAM_PM;
    }

    @Override
    public int getCount() {
        // The row count comes from the start list alone, which relies on avaiEnd having the same
        // size.
        return mainClass.avaiStart.size();
    }

    @Override
    public Object getItem(int position) {
        return mainClass.avaiStart.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The ID is just the index, so it changes for every later row when a slot is removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.availability_item, parent, false);
        }

        // Get each item in the list view ready to go
        start.setTimeInMillis(mainClass.avaiStart.get(position));
        end.setTimeInMillis(mainClass.avaiEnd.get(position));
        // Both times are zero-padded to "HH:MM" before AM_PM splits them on the colon, giving a
        // title such as "9:00 AM to 10:30 AM" with the localized "to" string.
        itemTitle = AM_PM(String.format("%02d", start.get(GregorianCalendar.HOUR_OF_DAY)) + ":" + String.format("%02d",  start.get(GregorianCalendar.MINUTE))) + " "
                + context.getString(R.string.to) + " "
                + AM_PM(String.format("%02d", end.get(GregorianCalendar.HOUR_OF_DAY)) + ":" + String.format("%02d", end.get(GregorianCalendar.MINUTE)));
        dayOfWeek = start.get(GregorianCalendar.DAY_OF_WEEK);
        // The difference is kept as a double so the divisions below are floating point before
        // flooring.
        duration = mainClass.avaiEnd.get(position) - mainClass.avaiStart.get(position);
        // For a 5,400,000 ms slot the hours are floor(1.5) = 1 and the remainder 1,800,000 ms
        // gives 30 minutes, so the subtitle starts "1 hr 30 min "; a zero-length slot shows
        // neither part and starts with "- ".
        durationHours = (int) Math.floor(duration / (1000 * 60 * 60));
        durationMinutes = (int) Math.floor((duration % (1000 * 60 * 60)) / (1000 * 60));

        itemSubtitle = "";
        if (durationHours > 0) {
            itemSubtitle += durationHours + " hr ";
        }
        if (durationMinutes > 0) {
            itemSubtitle += durationMinutes + " min ";
        }
        // DAY_OF_WEEK runs 1 to 7 and getShortWeekdays is indexed the same way, with slot 0
        // unused, so the value indexes it directly.
        itemSubtitle += "- " + new DateFormatSymbols().getShortWeekdays()[dayOfWeek] + " ";
        itemSubtitle += DateFormat.getDateFormat(context).format(new Date(mainClass.avaiStart.get(position)));

        TextView item_title = (TextView) convertView.findViewById(R.id.item_title);
        TextView item_subtitle = (TextView) convertView.findViewById(R.id.item_subtitle);
        item_title.setText(itemTitle);
        item_subtitle.setText(itemSubtitle);

        // Show star
        if (voting) {
            // Only the voting branch touches the star view; nothing here sets it back to hidden
            // outside voting.
            View star = convertView.findViewById(R.id.star);
            star.setVisibility(View.VISIBLE);
        }

        // Initialize hidden items
        startButton = (Button) convertView.findViewById(R.id.item_start);
        endButton = (Button) convertView.findViewById(R.id.item_end);
        removeButton = (Button) convertView.findViewById(R.id.item_remove);
        appointmentButton = (Button) convertView.findViewById(R.id.item_appointment);
        splitButton = (Button) convertView.findViewById(R.id.item_split);

        // Hide hidden items depending on voting status
        if (voting) {
            // Voting rows keep only the appointment and split buttons, and other rows keep only
            // start, end and remove.
            startButton.setVisibility(View.GONE);
            endButton.setVisibility(View.GONE);
            removeButton.setVisibility(View.GONE);
        } else {
            appointmentButton.setVisibility(View.GONE);
            splitButton.setVisibility(View.GONE);
        }

        // Hidden item actions
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes true here and false from the end and split buttons, together with the row
                // index.
                mainActivity.dialogSet(true, position);
            }
        });

        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.dialogSet(false, position);
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both lists drop the same index to keep the pairs aligned; generate() then
                // rebinds every row so later listeners pick up their shifted positions.
                mainClass.avaiStart.remove(position);
                mainClass.avaiEnd.remove(position);
                generate();
            }
        });

        appointmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without the paid flag only a toast appears; otherwise the system calendar's
                // insert screen opens with this slot's begin and end times.
                if (!paid) {
                    Toast.makeText(context.getApplicationContext(), R.string.pro_toast, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
                            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, mainClass.avaiStart.get(position))
                            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, mainClass.avaiEnd.get(position));
                    context.startActivity(intent);
                }
            }
        });

        splitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.dialogSet(false, position);
            }
        });

        // Initialize star stuff if in voting mode
        if (voting) {
            // Figure out how many stars this item has
            int starNum = 0;
            // Slots are matched by their end time: each entry in starred equal to this slot's end
            // adds one, and being in my adds one more.
            for (int i = 0; i < mainClass.starred.size(); i++) {
                if (mainClass.starred.get(i).equals(mainClass.avaiEnd.get(position))) {
                    starNum++;
                }
            }
            if (mainClass.my.contains(mainClass.avaiEnd.get(position))) {
                starNum++;
            }

            // Set things that reflect the number of stars
            TextView stars = (TextView) convertView.findViewById(R.id.stars);
            stars.setText(Integer.toString(starNum));
            // The filled star marks a slot whose end time is in my; otherwise the open star is
            // shown.
            if (mainClass.my.contains(mainClass.avaiEnd.get(position))) {
                convertView.findViewById(R.id.star_filled).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.star_open).setVisibility(View.GONE);
            } else {
                convertView.findViewById(R.id.star_filled).setVisibility(View.GONE);
                convertView.findViewById(R.id.star_open).setVisibility(View.VISIBLE);
            }
        }

        return convertView;
    }

    /**
     * Call after any change to avaiStart and avaiEnd: it redraws the rows, shows or hides
     * MainActivity's empty state from the new count, and closes any swiped-open row.
     */
    public void generate() {
        // Refresh the availability list
        notifyDataSetChanged();

        if (getCount() == 0) {
            mainActivity.showEmptyState();
        } else {
            mainActivity.hideEmptyState();
        }

        // Close any open items
        swipeListView.closeOpenedItems();
    }

}
