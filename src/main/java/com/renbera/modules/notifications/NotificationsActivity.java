/*
 * Lists push notifications for the app, fetched from the server once per screen creation, and lets
 * the user open each one. onCreate shows a blocking progress dialog and starts
 * NotificationRetriever, which downloads JSON on a background thread and builds Notification
 * objects. Its onPostExecute dismisses the dialog and then either binds the list adapter or
 * reports a timeout. The adapter records a notification as read in shared preferences when its row
 * is tapped, and hides the unread marker for ids found there. A tap also shows the message in a
 * dialog, with a View button that opens the linked module when the notification names one.
 */
package com.renbera.modules.notifications;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renbera.configuration.ConfigurationManager;
import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.general.AppSupport;
import com.renbera.general.ApplicationHandler;
import com.renbera.general.CommonUtilities;
import com.renbera.general.MyModule;
import com.renbera.general.R;
import com.renbera.general.api.model.EndUser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsActivity extends A3BannerNotificationActivity {

    private ArrayList<Notification> notifications;
    private NotificationAdapter notificationAdapter;
    private ListView notificationList;
    ProgressDialog dialog;
    /**
     * Written on the background thread and read in onPostExecute, where AsyncTask makes the write
     * visible; it is reset to false at the start of each fetch.
     */
    public boolean timedOut = false;
    private NotificationRetriever retriever;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notifications_activity);
        setTitle();
        setHeaderImage();

        notifications = new ArrayList<>();
        notificationList = (ListView) findViewById(R.id.notifications_table);

        //gotta pull the user id here to pass to the retriever.
        EndUser profile = ((ApplicationHandler)getApplicationContext()).getProfile();
        String endUserId = null;
        // Without a profile the user id stays null and the request leaves out the user segment of
        // the URL.
        if (profile != null) {
            endUserId = profile.getEndUserId();
        }

        // Indeterminate and not cancelable, so the user waits until onPostExecute dismisses it.
        dialog = ProgressDialog.show(this, "", "Loading...", true, false);

        retriever = new NotificationRetriever(endUserId, this);
        retriever.execute();

    }

    @Override
    protected void onDestroy() {
        // after a rotation the result must not reach this screen, whose windows are gone
        retriever.cancel(true);
        super.onDestroy();
    }





    //adapter for the notification list. each cell contains the text for a notification.
    private class NotificationAdapter extends ArrayAdapter<Object> {

        ArrayList<Notification> notifications;

        NotificationAdapter(Context context, int textViewResourceId, ArrayList<Notification> items) {
            // ArrayAdapter gets its own empty list, so its built-in storage stays empty; getCount
            // and getView read the items list instead, and notifyDataSetChanged redraws from it.
            super(context, textViewResourceId, new ArrayList<>());
            notifications = items;
        }

        @Override
        public int getCount() {
            return notifications.size();
        }



        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            final Notification item = notifications.get(position);
            ViewHolder viewHolder;
            // Only rows carrying a ViewHolder tag are reused; any other row is inflated fresh and
            // tagged.
            if (convertView != null && convertView.getTag() != null) {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            else {
                convertView = inflater.inflate(R.layout.notification_item_layout, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.message = (TextView)convertView.findViewById(R.id.notification_item_text);
                viewHolder.date = (TextView)convertView.findViewById(R.id.notification_item_time);
                viewHolder.arrow = (LinearLayout) convertView.findViewById(R.id.notification_arrow);
                viewHolder.unreadIndicator = convertView.findViewById(R.id.notification_item_unread);
                convertView.setTag(viewHolder);
            }

            viewHolder.message.setText(item.getMessage());
            viewHolder.date.setText(formatScheduledDate(item.getScheduledDate()));

            //either show the arrow that indicates a module launch, or hide it
            if(item.getModuleId() != null) {
                // Both branches set visibility because a recycled row may still carry the other
                // state.
                viewHolder.arrow.setVisibility(View.VISIBLE);
            }
            else {
                viewHolder.arrow.setVisibility(View.GONE);
            }

            //if the notification is read, don't show the unread indicator
            SharedPreferences sharedPref = context.getSharedPreferences(
                    ApplicationHandler.NOTIFICATION_SHARED_PREF, Context.MODE_PRIVATE);
            // Read again on every bind, so a change committed by a tap shows once the list is
            // redrawn.
            Set<String> readMessages = sharedPref.getStringSet(ApplicationHandler.NOTIFICATION_READ_MESSAGES, null);
            // Reset to visible first, since a recycled row may have had the marker hidden.
            viewHolder.unreadIndicator.setVisibility(View.VISIBLE);
            if (readMessages != null && readMessages.contains(item.getNotificationId())) {
                viewHolder.unreadIndicator.setVisibility(View.GONE);
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //we need to know if this notification gets marked read. ill use shared preferences.
                    SharedPreferences sharedPref = context.getSharedPreferences(
                            ApplicationHandler.NOTIFICATION_SHARED_PREF, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    Set<String> readMessages = sharedPref.getStringSet(ApplicationHandler.NOTIFICATION_READ_MESSAGES, null);
                    // No stored set yet means nothing has been read, so a new set is started.
                    if (readMessages == null) {
                        readMessages = new HashSet<>();
                    }
                    // An id that is already recorded skips the write and the redraw, and only the
                    // dialog opens.
                    if (!readMessages.contains(item.getNotificationId())) {
                        //save to the preferences
                        readMessages.add(item.getNotificationId());
                        // clear() is applied before the put when the edit commits, so every other
                        // key in this preferences file is removed and only the read set remains.
                        editor.clear();
                        editor.putStringSet(ApplicationHandler.NOTIFICATION_READ_MESSAGES, readMessages);
                        editor.commit();
                        // Rebinds the rows so the tapped one loses its unread marker.
                        notificationAdapter.notifyDataSetChanged();
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(item.getMessage());
                    builder.setCancelable(true);

                    builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    // View is offered only for notifications that name a module; nothing opens if
                    // the configuration has no such module or no intent pairs with it.
                    if (item.getModuleId() != null) {
                        builder.setPositiveButton("View", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //pull the module from configuration manager
                                MyModule module = ConfigurationManager.getInstance(context).getSingleModule(item.getModuleId());
                                //ask app support to pair it with the proper intent.
                                if (module != null) {
                                    Intent moduleIntent = AppSupport.pairModuleIntent(module, (Activity)context);
                                    if (moduleIntent != null ) {
                                        startActivity(moduleIntent);
                                    }
                                }
                            }
                        });
                    }

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });

            return convertView;
        }

        /**
         * Parses the time as UTC from the incoming format (24-hour field, no AM/PM marker) and
         * shows it in the device's default time zone, because the output formatter sets none. An
         * unparseable value is logged and shown as an empty string.
         */
        private String formatScheduledDate(String scheduled){
            SimpleDateFormat dateFormatter = new SimpleDateFormat(
                    "yyyy-MM-dd H:mm:ss", Locale.US);
            dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            Calendar cal = Calendar.getInstance();
            try {
                cal.setTime(dateFormatter.parse(scheduled));
            }
            catch (ParseException e) {
                CommonUtilities.logException(NotificationsActivity.this.context, e);
                return "";
            }
            SimpleDateFormat displayFormatter = new SimpleDateFormat(
                    "M/dd/yy, h:mm aa", Locale.US);
            return displayFormatter.format(cal.getTime());
        }
    }


    /**
     * Keeps the row's views so a recycled row skips the findViewById lookups.
     */
    private static class ViewHolder {
        TextView message;
        TextView date;
        LinearLayout arrow;
        View unreadIndicator;
    }




    /**
     * Fetches and parses on a background thread and keeps the parsed list in
     * retrievedNotifications for onPostExecute to bind.
     */
    private class NotificationRetriever extends AsyncTask<String, Void, String> {
        URL url;
        ArrayList<Notification> retrievedNotifications;
        Context context;

        NotificationRetriever(String endUserId, Context context) {
            try {
                String baseUrl = CommonUtilities.getBaseUrl(context);
                // The endpoint is the base URL, then api/push/retrieve/ and the app id, with a
                // slash and the user id appended when one is known.
                String endPoint = baseUrl + "api/push/retrieve/" + context.getString(R.string.appID);
                if (endUserId != null) {
                    endPoint = endPoint + "/" + endUserId;
                }

                url = new URL(endPoint);
                // Set only after the URL parses; on a malformed URL both url and context stay
                // null.
                this.context = context;
            }
            catch (MalformedURLException e) {
                CommonUtilities.logException(context, e);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            timedOut = false;
            // Ten seconds each for connecting and for every read.
            int timeout = 10000;
            String result = null;
            try {
                URLConnection connection = url.openConnection();
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                // getInputStream performs the connect, so a connect timeout lands in the outer
                // SocketTimeoutException catch.
                InputStream in = new BufferedInputStream(connection.getInputStream());
                // A read that stalls past the timeout sets timedOut in the inner catch; the
                // finally closes the stream in every case.
                try {
                    String DEFAULT_ENCODING = "UTF-8";
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(in, DEFAULT_ENCODING), 8);
                    StringBuilder builder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine strips line ends, so each line gets a newline back and the body
                        // always ends with one.
                        builder.append(line).append("\n");
                    }
                    result = builder.toString();
                } catch (SocketTimeoutException e) {
                    timedOut = true;
                } catch (IOException e) {
                    CommonUtilities.logException(context, e);
                } finally {
                    in.close();
                }
            }
            catch (SocketTimeoutException e) {
                timedOut = true;
            }
            catch (Exception e) {
                CommonUtilities.logException(context, e);
            }
            // Any failure before a full body leaves result null, and retrievedNotifications then
            // stays null as well.
            if (result == null) {
                return null;
            } else {
                ArrayList<Notification> notifications = new ArrayList<>();
                try {
                    JSONObject responseData = new JSONObject(result);

                    // A response without an items key yields an empty list.
                    if (responseData.has("items")) {
                        JSONArray items = responseData.getJSONArray("items");
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.getJSONObject(i);
                            Notification notification = new Notification();
                            notification.buildFromJson(item);
                            notifications.add(notification);
                        }
                    }
                } catch (JSONException e) {
                    // On malformed JSON the notifications parsed before the error are kept.
                    CommonUtilities.logException(context, e);
                }
                retrievedNotifications = notifications;
                return result;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Not called after cancel(true) from onDestroy, because AsyncTask calls onCancelled
            // instead, so the screen's views are not touched after destruction.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // Failures other than a timeout also take this branch, with a null list that becomes
            // an empty list and no message.
            if (!timedOut) {
                ArrayList<Notification> notifications = retrievedNotifications;
                if (notifications == null) {
                    notifications = new ArrayList<>();
                }
                // Created only once, and the adapter keeps a reference to this list for later
                // redraws.
                if (notificationAdapter == null) {
                    notificationAdapter = new NotificationAdapter(context, R.id.notifications_table, notifications);
                    notificationList.setAdapter(notificationAdapter);
                }
                notificationAdapter.notifyDataSetChanged();
            }
            else if (!NotificationsActivity.this.isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("We're having trouble connecting. Please try again later.");
                builder.setCancelable(true);

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }









}
