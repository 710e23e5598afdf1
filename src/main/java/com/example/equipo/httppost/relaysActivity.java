/*
 * Shows an eight-relay control screen built from an HTML page and a site URL that arrive in the
 * Intent, and sends the user's actions back to that URL. parse_answer reads the page into a device
 * label, relay names, ON/OFF buttons, on-times, a MAC field and a refresh tint. Each click builds
 * a form string and runs a TestAsync task, whose worker calls HTTP_access. A response containing
 * "Config" is stored in page and flagged in draw_relays; onPostExecute then copies it into text
 * and calls parse_answer on the UI thread. parse_answer can also start a CountDownTimer that polls
 * the site every 2 seconds, and onStop and onStart pause and resume it through refresh.
 */
package com.example.equipo.httppost;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class relaysActivity extends AppCompatActivity{



    /**
     * Set to false at the start of each HTTP_access call and to true when its request fails.
     */
    boolean w_exception;
    /**
     * Relay states as parse_answer last read them: true when the page's status for that relay was
     * anything but OFF. The click handler reads them to choose between the relof and relon
     * parameters.
     */
    boolean b_r1;
    boolean b_r2;
    boolean b_r3;
    boolean b_r4;
    boolean b_r5;
    boolean b_r6;
    boolean b_r7;
    boolean b_r8;
    /**
     * refresh is true while mytimer is running, or is held while the screen is stopped. draw_relays
     * is set on the worker thread and read in onPostExecute to decide whether to reparse text.
     */
    boolean refresh = false;
    boolean draw_relays = false;

    TextView device;

    /**
     * Relay labels; parse_answer fills each one from the text between a "<tr><td>" and the next
     * '<'.
     */
    TextView relay1_name;
    TextView relay2_name;
    TextView relay3_name;
    TextView relay4_name;
    TextView relay5_name;
    TextView relay6_name;
    TextView relay7_name;
    TextView relay8_name;

    /**
     * On-time fields, filled from the page and read back as the val parameter when the matching
     * relay button is clicked.
     */
    EditText time_r1;
    EditText time_r2;
    EditText time_r3;
    EditText time_r4;
    EditText time_r5;
    EditText time_r6;
    EditText time_r7;
    EditText time_r8;

    /**
     * Created by parse_answer only while refresh is false, and cancelled there when the page stops
     * showing the matching colour.
     */
    CountDownTimer mytimer;

    EditText mac_pc;

    /**
     * Copies of the on-time text taken at click time; they only feed the request string.
     */
    String time1, time2,time3,time4,time5,time6,time7,time8;
    /**
     * text is the page parse_answer reads: first the Intent extra, then each page that
     * onPostExecute copies in. wol_mac is the MAC text at the moment WoL is clicked.
     */
    String wol_mac, text;
    // The last page with "Config" that the worker received; onPostExecute copies it into text.
    String page;
    TextView message;
    /**
     * The target of every request; it is taken from the Intent and not changed in this class.
     */
    String SiteURL;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.relays);

        device = (TextView) findViewById(R.id.device);

        // Labels de los botones:
        relay1_name  = (TextView) findViewById(R.id.relay1_name);
        relay2_name  = (TextView) findViewById(R.id.relay2_name);
        relay3_name  = (TextView) findViewById(R.id.relay3_name);
        relay4_name  = (TextView) findViewById(R.id.relay4_name);
        relay5_name  = (TextView) findViewById(R.id.relay5_name);
        relay6_name  = (TextView) findViewById(R.id.relay6_name);
        relay7_name  = (TextView) findViewById(R.id.relay7_name);
        relay8_name  = (TextView) findViewById(R.id.relay8_name);

        message = (TextView) findViewById(R.id.message);

        // tiempo de On
        time_r1 = (EditText) findViewById (R.id.time_r1);
        time_r2 = (EditText) findViewById (R.id.time_r2);
        time_r3 = (EditText) findViewById (R.id.time_r3);
        time_r4 = (EditText) findViewById (R.id.time_r4);
        time_r5 = (EditText) findViewById (R.id.time_r5);
        time_r6 = (EditText) findViewById (R.id.time_r6);
        time_r7 = (EditText) findViewById (R.id.time_r7);
        time_r8 = (EditText) findViewById (R.id.time_r8);

        mac_pc   = (EditText) findViewById (R.id.mac_pc);

        // botones especiales
        Button button_logout = (Button) findViewById(R.id.button_logout);
        Button button_reset  = (Button) findViewById(R.id.button_reset);
        Button button_refresh= (Button) findViewById(R.id.button_refresh);

        // botones de activación de relé:
        Button button_r1 = (Button) findViewById(R.id.button_r1);
        Button button_r2 = (Button) findViewById(R.id.button_r2);
        Button button_r3 = (Button) findViewById(R.id.button_r3);
        Button button_r4 = (Button) findViewById(R.id.button_r4);
        Button button_r5 = (Button) findViewById(R.id.button_r5);
        Button button_r6 = (Button) findViewById(R.id.button_r6);
        Button button_r7 = (Button) findViewById(R.id.button_r7);
        Button button_r8 = (Button) findViewById(R.id.button_r8);

        Button button_wol= (Button) findViewById(R.id.button_wol);

        // Recibe el contenido html y la URL del sitio
        text = getIntent().getStringExtra("text");
        // Both extras are needed. parse_answer calls text.indexOf at once, so a missing "text"
        // extra throws. A null SiteURL makes new URL fail inside HTTP_access's catch.
        SiteURL = getIntent().getStringExtra("SiteURL");

        // Avisa al sistema donde ir cuando se pulsa el botón
        button_reset.setOnClickListener(myhandler);
        // All twelve buttons share one listener, which tells them apart by view id.
        button_logout.setOnClickListener(myhandler);
        button_refresh.setOnClickListener(myhandler);

        button_r1.setOnClickListener(myhandler);
        button_r2.setOnClickListener(myhandler);
        button_r3.setOnClickListener(myhandler);
        button_r4.setOnClickListener(myhandler);
        button_r5.setOnClickListener(myhandler);
        button_r6.setOnClickListener(myhandler);
        button_r7.setOnClickListener(myhandler);
        button_r8.setOnClickListener(myhandler);

        button_wol.setOnClickListener(myhandler);

        // convertir html recibido a:
        //        - Activar Botones (todos)
        //        - Poner texto y tiempo en label y EditText respectivos.

        parse_answer();
    } // end onCreate()

    // The refresh timer polls only while the screen is shown; onStart starts it again.
    @Override
    protected void onStop() {
        super.onStop();
        if (refresh)
            mytimer.cancel();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // CountDownTimer.start runs the countdown again from its full length, so the roughly
        // 27.8-hour limit restarts each time the screen comes back.
        if (refresh)
            mytimer.start();
    }

    /**
     * Fills every view from text in one forward scan. Each indexOf starts where the previous field
     * ended, so the page must list, in this order: the device marker, then a name cell, a status
     * value and a time value for relays 1 to 8, then the MAC value and a background colour. A
     * missing marker makes indexOf return -1. The next start then lands a few characters into the
     * page (for "<tr><td>", -1 + 8 = 7), or substring throws.
     */
    public void parse_answer()
    {

        // onCreate keeps the buttons only as locals, so they are looked up again here to tint and
        // relabel them.
        Button button_logout = (Button) findViewById(R.id.button_logout);
        Button button_reset  = (Button) findViewById(R.id.button_reset);
        Button button_refresh= (Button) findViewById(R.id.button_refresh);

        // botones de activación de relé:
        Button button_r1 = (Button) findViewById(R.id.button_r1);
        Button button_r2 = (Button) findViewById(R.id.button_r2);
        Button button_r3 = (Button) findViewById(R.id.button_r3);
        Button button_r4 = (Button) findViewById(R.id.button_r4);
        Button button_r5 = (Button) findViewById(R.id.button_r5);
        Button button_r6 = (Button) findViewById(R.id.button_r6);
        Button button_r7 = (Button) findViewById(R.id.button_r7);
        Button button_r8 = (Button) findViewById(R.id.button_r8);


        Button button_wol= (Button) findViewById(R.id.button_wol);

        int i, j;
        String aux;

        // The marker is 18 characters long. The device name starts 25 characters after the marker
        // begins, which is 7 past its end, and runs to the next '<'.
        int device_pos = text.indexOf("Talon6 IP-Switch V")+25;


        j = text.indexOf('<', device_pos);
        aux = text.substring(device_pos, j);
        device.setText(aux);

        // The relay section is found by "Pcrly"; the first relay name is the text after the next
        // "<tr><td>".
        i = text.indexOf("Pcrly");

        i = text.indexOf("<tr><td>", i) + "<tr><td>".length();
        j = text.indexOf('<', i);
        aux = text.substring(i, j);
        relay1_name.setText(aux);

        // Exactly three characters after value=' are compared with OFF, and any other text counts
        // as ON. For example, value='OFF' gives the OFF label and b_r1 false.
        i = text.indexOf("value='", j) + "value='".length();
        j = i + "OFF".length();
        aux = text.substring(i, j);
        if (aux.compareTo("OFF") == 0) {
            // Each state gets a fixed tint and label, so the button always shows the state that
            // b_r1 records.
            button_r1.getBackground().setColorFilter(0xFFD6D7D7, PorterDuff.Mode.MULTIPLY);
            button_r1.setText("OFF");
            b_r1 = false;
        } else {
            button_r1.getBackground().setColorFilter(0xFF99CC00, PorterDuff.Mode.MULTIPLY);
            button_r1.setText("ON");
            b_r1 = true;

        }

        // The time comes right after the status: the text from the next value=' (7 characters) to
        // its closing quote. j is left at that quote, so the next relay's search starts after it.
        i = j;
        i = text.indexOf ("value='", i) + 7;
        j = text.indexOf("'", i);
        aux = text.substring(i, j);
        time_r1.setText(aux);

        // Relays 2 to 8 repeat the same name, status and time steps, each starting from the
        // previous j. Changing the order in one block shifts every field read after it.
        i = j;
        i = text.indexOf("<tr><td>", i) + "<tr><td>".length();
        j = text.indexOf('<', i);
        aux = text.substring(i, j);
        relay2_name.setText(aux);

        i = j;
        i = text.indexOf("value='", j) + "value='".length();
        j = i + "OFF".length();
        aux = text.substring(i, j);
        if (aux.compareTo("OFF") == 0) {
            button_r2.getBackground().setColorFilter(0xFFD6D7D7, PorterDuff.Mode.MULTIPLY);
            button_r2.setText("OFF");
            b_r2 = false;
        } else {
            button_r2.getBackground().setColorFilter(0xFF99CC00, PorterDuff.Mode.MULTIPLY);
            button_r2.setText("ON");
            b_r2 = true;
        }

        i = j;
        i = text.indexOf ("value='", i) + 7;
        j = text.indexOf("'", i);
        aux = text.substring(i, j);
        time_r2.setText(aux);

        i = j;
        i = text.indexOf("<tr><td>", i) + "<tr><td>".length();
        j = text.indexOf('<', i);
        aux = text.substring(i, j);
        relay3_name.setText(aux);

        i = j;
        i = text.indexOf("value='", j) + "value='".length();
        j = i + "OFF".length();
        aux = text.substring(i, j);
        if (aux.compareTo("OFF") == 0) {
            button_r3.getBackground().setColorFilter(0xFFD6D7D7, PorterDuff.Mode.MULTIPLY);
            button_r3.setText("OFF");
            b_r3 = false;
        } else {
            button_r3.getBackground().setColorFilter(0xFF99CC00, PorterDuff.Mode.MULTIPLY);
            button_r3.setText("ON");
            b_r3 = true;
        }

        i = j;
        i = text.indexOf ("value='", i) + 7;
        j = text.indexOf("'", i);
        aux = text.substring(i, j);
        time_r3.setText(aux);


        i = j;
        i = text.indexOf("<tr><td>", i) + "<tr><td>".length();
        j = text.indexOf('<', i);
        aux = text.substring(i, j);
        relay4_name.setText(aux);

        i = j;
        i = text.indexOf("value='", j) + "value='".length();
        j = i + "OFF".length();
        aux = text.substring(i, j);
        if (aux.compareTo("OFF") == 0) {
            button_r4.getBackground().setColorFilter(0xFFD6D7D7, PorterDuff.Mode.MULTIPLY);
            button_r4.setText("OFF");
            b_r4 = false;
        } else {
            button_r4.getBackground().setColorFilter(0xFF99CC00, PorterDuff.Mode.MULTIPLY);
            button_r4.setText("ON");
            b_r4 = true;
        }

        i = j;
        i = text.indexOf ("value='", i) + 7;
        j = text.indexOf("'", i);
        aux = text.substring(i, j);
        time_r4.setText(aux);

        i = j;
        i = text.indexOf("<tr><td>", i) + "<tr><td>".length();
        j = text.indexOf('<', i);
        aux = text.substring(i, j);
        relay5_name.setText(aux);

        i = j;
        i = text.indexOf("value='", j) + "value='".length();
        j = i + "OFF".length();
        aux = text.substring(i, j);
        if (aux.compareTo("OFF") == 0) {
            button_r5.getBackground().setColorFilter(0xFFD6D7D7, PorterDuff.Mode.MULTIPLY);
            button_r5.setText("OFF");
            b_r5 = false;
        } else {
            button_r5.getBackground().setColorFilter(0xFF99CC00, PorterDuff.Mode.MULTIPLY);
            button_r5.setText("ON");
            b_r5 = true;
        }

        i = j;
        i = text.indexOf ("value='", i) + 7;
        j = text.indexOf("'", i);
        aux = text.substring(i, j);
        time_r5.setText(aux);


        i = j;
        i = text.indexOf("<tr><td>", i) + "<tr><td>".length();
        j = text.indexOf('<', i);
        aux = text.substring(i, j);
        relay6_name.setText(aux);

        i = j;
        i = text.indexOf("value='", j) + "value='".length();
        j = i + "OFF".length();
        aux = text.substring(i, j);
        if (aux.compareTo("OFF") == 0) {
            button_r6.getBackground().setColorFilter(0xFFD6D7D7, PorterDuff.Mode.MULTIPLY);
            button_r6.setText("OFF");
            b_r6 = false;
        } else {
            button_r6.getBackground().setColorFilter(0xFF99CC00, PorterDuff.Mode.MULTIPLY);
            button_r6.setText("ON");
            b_r6 = true;
        }

        i = j;
        i = text.indexOf ("value='", i) + 7;
        j = text.indexOf("'", i);
        aux = text.substring(i, j);
        time_r6.setText(aux);


        i = j;
        i = text.indexOf("<tr><td>", i) + "<tr><td>".length();
        j = text.indexOf('<', i);
        aux = text.substring(i, j);
        relay7_name.setText(aux);

        i = j;
        i = text.indexOf("value='", j) + "value='".length();
        j = i + "OFF".length();
        aux = text.substring(i, j);
        if (aux.compareTo("OFF") == 0) {
            button_r7.getBackground().setColorFilter(0xFFD6D7D7, PorterDuff.Mode.MULTIPLY);
            button_r7.setText("OFF");
            b_r7 = false;
        } else {
            button_r7.getBackground().setColorFilter(0xFF99CC00, PorterDuff.Mode.MULTIPLY);
            button_r7.setText("ON");
            b_r7 = true;
        }

        i = j;
        i = text.indexOf ("value='", i) + 7;
        j = text.indexOf("'", i);
        aux = text.substring(i, j);
        time_r7.setText(aux);


        i = j;
        i = text.indexOf("<tr><td>", i) + "<tr><td>".length();
        j = text.indexOf('<', i);
        aux = text.substring(i, j);
        relay8_name.setText(aux);

        i = j;
        i = text.indexOf("value='", j) + "value='".length();
        j = i + "OFF".length();
        aux = text.substring(i, j);
        if (aux.compareTo("OFF") == 0) {
            button_r8.getBackground().setColorFilter(0xFFD6D7D7, PorterDuff.Mode.MULTIPLY);
            button_r8.setText("OFF");
            b_r8 = false;
        } else {
            button_r8.getBackground().setColorFilter(0xFF99CC00, PorterDuff.Mode.MULTIPLY);
            button_r8.setText("ON");
            b_r8 = true;
        }

        i = j;
        i = text.indexOf ("value='", i) + 7;
        j = text.indexOf("'", i);
        aux = text.substring(i, j);
        time_r8.setText(aux);

        i = j;
        // The MAC uses the longer marker 'val' value=' and takes its first match after relay 8's
        // time.
        i = text.indexOf ("'val' value='", i) + "'val' value='".length();
        j = text.indexOf("'", i);
        aux = text.substring(i, j);
        mac_pc.setText(aux);

        i = j;
        // The first background-color after the MAC decides polling: exactly #80FF00, up to the
        // ';', turns it on, and anything else turns it off.
        i = text.indexOf ("background-color:", i) + "background-color:".length();
        j = text.indexOf(';', i);
        aux = text.substring (i, j);
        if (aux.compareTo("#80FF00") == 0 ){
            // Without this guard, every polled page that shows the same colour would create
            // another timer, and 2-second pollers would stack up.
            if ( !refresh ) {
                // Runs for 100,000,000 ms and ticks every 2000 ms, which is about 50,000 polls
                // before onFinish.
                mytimer = new CountDownTimer(100000000, 2000) {
                    public void onTick(long millisUntilFinished) {
                        // Five spaces contain no "&Pcrly", so HTTP_access sends a plain GET, and a
                        // reply containing Config redraws the screen.
                        new TestAsync().execute( "     ");
                    }
                    public void onFinish() {
                        // When the countdown ends, the screen sends a logout and opens
                        // MainActivity without waiting for the logout reply.
                        new TestAsync().execute( "&Pcrly=&submit=Logout");
                        Intent intent = new Intent(getApplicationContext(), com.example.equipo.httppost.MainActivity.class);
                        startActivity(intent);
                    }
                }.start();
                refresh = true;

            }
            button_refresh.getBackground().setColorFilter(0xFF99CC00, PorterDuff.Mode.MULTIPLY);
        } else {
            // Clearing refresh here lets a later page with the matching colour create a new timer.
            if (refresh) {
                refresh=false;
                mytimer.cancel();
            }
            button_refresh.getBackground().setColorFilter(0xFFD6D7D7, PorterDuff.Mode.MULTIPLY);
        }
    } //end parse_answer()


    // Al pulsarse los botones salta a esta parte del código:
    View.OnClickListener myhandler = new View.OnClickListener() {
        // Each branch compares v against a different id, so only the branch for the clicked button
        // builds and sends a request.
        public void onClick(View v) {

            String Myparams;

            try {
                // Si se pulsa el botón del relé 1
                if (v.getId() == R.id.button_r1) {

                    time1 = time_r1.getText().toString();

                    // When b_r1 is true, relof1 is sent; when it is false, relon1 is sent, with
                    // the typed time appended as val. For example, a relay shown OFF with time 5
                    // sends "&Pcrly=&relon1=OFF&val=5".
                    if ( b_r1 )
                        Myparams = "&Pcrly=&relof1= ON&val="+time1;
                    else
                        Myparams = "&Pcrly=&relon1=OFF&val="+time1;
                    // b_r1 and the button's look change only when a response page is parsed, not
                    // here. A quick second click therefore sends the same parameter again.
                    new TestAsync().execute( Myparams );
                }

                if (v.getId() == R.id.button_r2) {

                    time2 = time_r2.getText().toString();

                    if ( b_r2 )
                        Myparams = "&Pcrly=&relof2= ON&val="+time2;
                    else
                        Myparams = "&Pcrly=&relon2=OFF&val="+time2;
                    new TestAsync().execute( Myparams );
                }

                if (v.getId() == R.id.button_r3) {

                    time3 = time_r3.getText().toString();

                    if ( b_r3 )
                        Myparams = "&Pcrly=&relof3= ON&val="+time3;
                    else
                        Myparams = "&Pcrly=&relon3=OFF&val="+time3;

                    new TestAsync().execute( Myparams );
                }

                if (v.getId() == R.id.button_r4) {

                    time4 = time_r4.getText().toString();

                    if ( b_r4 )
                        Myparams = "&Pcrly=&relof4= ON&val="+time4;
                    else
                        Myparams = "&Pcrly=&relon4=OFF&val="+time4;

                    new TestAsync().execute( Myparams );
                }

                if (v.getId() == R.id.button_r5) {

                    time5 = time_r5.getText().toString();

                    if ( b_r5 )
                        Myparams = "&Pcrly=&relof5= ON&val="+time5;
                    else
                        Myparams = "&Pcrly=&relon5=OFF&val="+time5;

                    new TestAsync().execute( Myparams );
                }

                if (v.getId() == R.id.button_r6) {

                    time6 = time_r6.getText().toString();

                    if ( b_r6 )
                        Myparams = "&Pcrly=&relof6= ON&val="+time6;
                    else
                        Myparams = "&Pcrly=&relon6=OFF&val="+time6;

                    new TestAsync().execute( Myparams );
                }

                if (v.getId() == R.id.button_r7) {

                    time7 = time_r7.getText().toString();

                    if ( b_r7 )
                        Myparams = "&Pcrly=&relof7= ON&val="+time7;
                    else
                        Myparams = "&Pcrly=&relon7=OFF&val="+time7;

                    new TestAsync().execute( Myparams );
                }

                if (v.getId() == R.id.button_r8) {

                    time8 = time_r8.getText().toString();

                    if ( b_r8 )
                        Myparams = "&Pcrly=&relof8= ON&val="+time8;
                    else
                        Myparams = "&Pcrly=&relon8=OFF&val="+time8;

                    new TestAsync().execute( Myparams );
                }


                if (v.getId() == R.id.button_wol) {

                    wol_mac = mac_pc.getText().toString();
                    // Only the MAC is URL-encoded. URLEncoder.encode with a charset name is the
                    // call here that declares the checked UnsupportedEncodingException.
                    Myparams = "&Pcrly=&submit=WoL&val="+ URLEncoder.encode(wol_mac, "UTF-8");
                    new TestAsync().execute( Myparams );
                }

                // Si se pulsa el botón Log out
                if (v.getId() == R.id.button_logout) {
                    // The logout task and the MainActivity start run independently, so the request
                    // may finish after this screen has gone.
                    Myparams = "&Pcrly=&submit=Logout" ;
                    new TestAsync().execute( Myparams );

                    Intent intent = new Intent(getApplicationContext(), com.example.equipo.httppost.MainActivity.class);
                    startActivity(intent);
                }

                // Si se pulsa el botón Reset
                if (v.getId() == R.id.button_reset) {
                    Myparams = "&Pcrly=&submit=Reset" ;
                    new TestAsync().execute( Myparams );
                }

                // Si se pulsa el botón Refresh
                if (v.getId() == R.id.button_refresh) {
                    Myparams = "&Pcrly=&submit=Refresh" ;
                    new TestAsync().execute( Myparams );
                }

            } catch (Exception e) {
                // Any exception thrown in the branches above only changes the message text; no
                // request is sent for that click.
                message.setText(" relays exeption! ");
            }
        };
    }; // end handler

    //   Actividad Asincrónica:
    //      - doInBackground: Trabaja en segundo plano
    //      - onPostExecute: se actualiza el display con la respuesta recibida
    class TestAsync extends AsyncTask<String, Void, Void> {
        /**
         * params[0] is the single form string given to execute. The result reaches onPostExecute
         * only through page and draw_relays.
         */
        protected Void doInBackground(String... params) {
            try {

                HTTP_access(params[0]);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * onPostExecute runs on the UI thread, so this is the only place the views are redrawn
         * from a response, and the only place text is set from one. draw_relays is cleared before
         * parsing so a page that a worker sets meanwhile is drawn by its own task.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (draw_relays) {
                draw_relays = false;
                text = page;
                parse_answer();
            }
        }
    } // end class AsyncTask

    /**
     * Sends one request to SiteURL and, when it holds "Config", stores the whole response body in
     * page for parse_answer. Data without "&Pcrly" is sent as a GET; data with it is sent
     * as the POST body. This runs on the AsyncTask worker thread, so it must not touch views.
     */
    public void HTTP_access(String data) throws UnsupportedEncodingException {
        // Solicita la página via GET, o via POST si hay parámetros "&Pcrly"
        BufferedReader reader = null;
        String answer;
        w_exception = false;

        try {

            URL url = new URL(SiteURL);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Reads time out after 10 s and connects after 15 s; either timeout lands in the catch
            // below.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            // The presence of "&Pcrly" alone chooses the method. In the GET branch data is not
            // sent at all, so the request just fetches SiteURL.
            if ( data.indexOf("&Pcrly") < 0 ) {
                conn.setRequestMethod("GET");

                conn.connect();
            } else {
                conn.setRequestMethod("POST");

                // setDoOutput must be set before getOutputStream. The body is data exactly as
                // given, written as UTF-8.
                conn.setDoOutput(true);
                OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(data);

                // Flushing and closing push the whole body out before getInputStream waits for the
                // response.
                writer.flush();
                writer.close();
                os.close();
            }

            // Leer la respuesta, aunque solo se use para dar valores a los botones
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            // readLine drops line endings, so each line is rejoined with "\n" whatever endings the
            // page used.
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }

            answer = sb.toString();
        } catch (Exception e) {
            // answer is replaced by a marker string on any failure; page keeps the previous page,
            // which an earlier task's onPostExecute may not have parsed yet.
            answer = "Writer exception";
            w_exception = true;
        } finally {
            // reader is assigned only inside the try block, so it is null here when the request
            // failed before the response was opened.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception r_exception) {
                    answer = "Reader exception";
                }
            }
        }

        // page and draw_relays are set only when "Config" appears after index 0. The error strings
        // "Writer exception" and "Reader exception" never contain it, so after a failed request
        // onPostExecute skips parse_answer and the screen keeps its last values.
        if ( (answer.indexOf("Config")) > 0 ) {
            page = answer;
            draw_relays = true;
        }

    } // HTTP_access
} // end relaysActivity clas
