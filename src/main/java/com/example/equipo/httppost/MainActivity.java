/*
 * Lets the user type a relay board's address and press connect. A background task fetches that
 * page with GET, and back on the main thread it either opens relaysActivity with the page text and
 * the address as extras or shows a failure message. The typed address is kept in a field between
 * the click and the task's result, so the extra is read from there rather than passed through the
 * task.
 */
package com.example.equipo.httppost;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class MainActivity extends AppCompatActivity {

    EditText site_url;
    TextView message;
    /**
     * Set at every click and read in onPostExecute, so a second click before the first task ends
     * makes the first result carry the newer address.
     */
    String SiteURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        site_url = (EditText) findViewById(R.id.site_url);
        message = (TextView) findViewById(R.id.message);
        Button button_connect = (Button) findViewById(R.id.button_connect);

        // Al pulsar el botón se pide la página del equipo
        button_connect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SiteURL = site_url.getText().toString();
                // Clears an earlier failure text, so tests and users can tell when a new result
                // arrives.
                message.setText("");
                new LoginAsync().execute(SiteURL);
            }
        });
    } // end onCreate()

    //   Actividad Asincrónica:
    //      - doInBackground: pide la página via GET
    //      - onPostExecute: abre relaysActivity con la página, o avisa del fallo
    class LoginAsync extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... params) {
            try {
                // A malformed address throws here and is caught below, giving "".
                HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("GET");

                // getInputStream throws on a refused connection or an HTTP error status, and the
                // reader is closed on every path.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine drops line ends, so each line gets "\n" back. A last line
                        // without one also gains it.
                        sb.append(line + "\n");
                    }
                    return sb.toString();
                }
            } catch (Exception e) {
                // Every failure becomes "", which onPostExecute treats as failed because indexOf
                // then returns -1.
                return "";
            }
        }

        /**
         * Like relaysActivity, only a page that holds "Config" after index 0 is a board's page.
         */
        protected void onPostExecute(String text) {
            if (text.indexOf("Config") > 0) {
                Intent intent = new Intent(getApplicationContext(), relaysActivity.class);
                intent.putExtra("text", text);
                intent.putExtra("SiteURL", SiteURL);
                startActivity(intent);
            } else {
                message.setText(" connection failed! ");
            }
        }
    } // end class AsyncTask
} // end MainActivity class
