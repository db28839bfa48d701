/*
 * Shows a red screen with one button that plays a bundled sound clip and turns the screen green
 * for four seconds, while a background task fetches a JSON document to announce a newer version
 * and a message of the day. onCreate prepares the MediaPlayer from the asset and clears the
 * dont_play flag only if that succeeds. playSound sets the flag again and a delayed runnable
 * clears it, so the flag spaces out taps. CheckMotdAndVersion reads the response into its result
 * field in doInBackground, and onPostExecute parses that field on the UI thread, calling
 * announceNewVersion and announceMotd to show snackbars.
 */
package de.eldeno.ymad;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {


    final static String url_homepage = "https://app-home.example/?ref=app";
    final static String url_homepage_share = "https://app-home.example/?ref=share";
    /**
     * Compared with the server's "version" field, so any server value above 0 triggers the update
     * snackbar.
     */
    final static int version = 0;

    /**
     * Default endpoint for the version and motd JSON. doInBackground uses it unless the system
     * property ymad.url_data is set.
     */
    final static String url_data = "https://app-home.example/app.json?ref=app&random_id_doing_nothing=4864AS4asd886ASD";

    /**
     * Gate for playSound. It starts true so taps do nothing until the player is prepared, is set
     * true while a clip plays, and is cleared by the 4-second reset runnable.
     */
    boolean dont_play = true;
    /**
     * Needed only while the data source is set, and closed in the finally block of onCreate.
     */
    AssetFileDescriptor afd;

    /*
     * MESSAGE HANDLER AND STUFF
     */
    private Handler unlockLater = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // we can update ui here
            }

        }
    };

    /*
     * PLAYER STUFF
     */
    MediaPlayer player = new MediaPlayer();

    //Create minimal activiy
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("onCreate", "Welcome!");
        setContentView(R.layout.activity_main);


        final Button mainBtn = findViewById(R.id.mainBtn);
        mainBtn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                playSound();
            }
        });

        //Check if new version or a motd is available
        new CheckMotdAndVersion().execute();


        //Media Player
        try {
            // If opening the asset, setting the source or preparing fails, the catch skips the
            // next line, so dont_play stays true and the button never plays.
            afd = getAssets().openFd("ymad.mp3");
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            player.prepare();
            dont_play = false;
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Fehler beim Abspielen: " + e.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            // The player holds its own copy of the descriptor, so ours is closed in any case.
            try {
                if (afd != null)
                    afd.close();
            } catch (IOException e) {
                Log.e("IOException", e.toString());
            }
        }


        // Initial red look. playSound's delayed runnable sets these same values again after each
        // play, so a change here must be mirrored there.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.RED));
        getSupportActionBar().setTitle("www.homepage.example");
        findViewById(R.id.mainView).setBackgroundColor(Color.RED);
        ((Button)findViewById(R.id.mainBtn)).setText("I AM\nMAD :(");
        ((Button)findViewById(R.id.mainBtn)).setBackgroundColor(Color.parseColor("#ff8282"));



    }


    public void onResume(){
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The player is not created again, so the activity cannot play after this.
        player.release();
        super.onDestroy();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Sends the ref=share link as plain text through a chooser, which lists apps that
            // accept ACTION_SEND.
            case R.id.menu_item_share: {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "it's only gaem");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, url_homepage_share);
                startActivity(Intent.createChooser(sharingIntent, "Teilen mit"));
                return true;
            }
            case R.id.menu_item_hp: {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_homepage));
                startActivity(browserIntent);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }




    /**
     * Ignores taps while locked. Otherwise it switches to the green look, starts playback and
     * schedules the red look and unlock after 4000 ms. Example: a tap at t=0 plays, taps before
     * t=4 s are dropped, and the next tap after that plays again.
     */
    public void playSound() {
        if(dont_play)
            return;
        // Set before anything else so a second tap that arrives before the reset cannot start
        // playback twice.
        dont_play = true;

        // Restore the "mad" look and re-enable playing after 4 seconds
        Handler handler = new Handler();
        // The Handler is created on the UI thread, so the runnable can touch views directly. It
        // runs 4 s later regardless of how long the clip is.
        handler.postDelayed(new Runnable() {
            public void run() {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.RED));
                findViewById(R.id.mainView).setBackgroundColor(Color.RED);
                ((Button)findViewById(R.id.mainBtn)).setText("I AM\nMAD :(");
                ((Button)findViewById(R.id.mainBtn)).setBackgroundColor(Color.parseColor("#ff8282"));
                dont_play = false;
            }
        }, 4000);

        // Green marks the playing state until the delayed reset runs.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.GREEN));
        findViewById(R.id.mainView).setBackgroundColor(Color.GREEN);
        ((Button)findViewById(R.id.mainBtn)).setText("BUT WHY?");
        ((Button)findViewById(R.id.mainBtn)).setBackgroundColor(Color.parseColor("#abff82"));

        AudioManager audio = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // Only silent mode gets a warning, and playback is still attempted afterwards.
        switch (audio.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                Toast.makeText(getApplicationContext(), "Der Ton ist aus :(", Toast.LENGTH_LONG).show();
                break;
        }

        try {
            // A failure from start shows a toast instead of crashing, and dont_play stays true
            // until the delayed reset clears it.
            player.start();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Fehler beim Abspielen: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }


    }

    /**
     * runOnUiThread calls run on the given object. Because onPostExecute already runs on the UI
     * thread, the snackbar appears at once. Its DOWNLOAD action opens the homepage link.
     */
    private void announceNewVersion(final int newVersion){
        runOnUiThread(new Thread(new Runnable() {
            public void run() {
                Snackbar mySnackbar = Snackbar.make(findViewById(R.id.mainView),"Es ist eine neue Version " + newVersion + " verfügbar ", Snackbar.LENGTH_LONG);
                mySnackbar.setAction("DOWNLOAD", new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_homepage));
                        startActivity(browserIntent);
                    }
                });
                mySnackbar.show();
            }
        }));
    }

    private void announceMotd(final String motd){
        runOnUiThread(new Thread(new Runnable() {
            public void run() {
                Snackbar mySnackbar = Snackbar.make(findViewById(R.id.mainView),motd, Snackbar.LENGTH_LONG);
                mySnackbar.show();
            }
        }));
    }

    //Class CheckMotdAndVersion
    class CheckMotdAndVersion extends AsyncTask<Void, Void, String> {
        /**
         * Both fields carry data from the background step to onPostExecute. result stays empty if
         * the request or the reading fails.
         */
        InputStream inputStream = null;
        String result = "";


        protected void onPreExecute() {
            Log.d("CheckMotdAndVersion", "Begin");
        }

        protected String doInBackground(Void... params) {
            String url_select = System.getProperty("ymad.url_data", url_data);
            ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();
            // make POST request to the given URL

            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(url_select);

                // The POST carries an empty form body because param is never filled.
                httpPost.setEntity(new UrlEncodedFormEntity(param));

                HttpResponse httpResponse = httpClient.execute(httpPost);

                // receive response as inputStream
                HttpEntity httpEntity = httpResponse.getEntity();
                // A failure in any step above is only logged, which leaves inputStream null.
                inputStream = httpEntity.getContent();

            }
            catch (UnsupportedEncodingException e) {
                Log.e("UnsupportedEncodi", e.toString());
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                Log.e("ClientProtocolException", e.toString());
                e.printStackTrace();
            } catch (IllegalStateException e) {
                Log.e("IllegalStateException", e.toString());
                e.printStackTrace();
            } catch (IOException e) {
                Log.e("IOException", e.toString());
                e.printStackTrace();
            }


            try {
                // A null inputStream makes this reader throw, and the generic catch below logs
                // that, so result stays empty.
                BufferedReader bReader = new BufferedReader(
                        new InputStreamReader(inputStream, "utf-8"), 8);
                StringBuilder sBuilder = new StringBuilder();

                String line = null;
                while ((line = bReader.readLine()) != null) {
                    // Each line gets a trailing newline, so the lines "a" and "b" become "a\nb\n".
                    sBuilder.append(line + "\n");
                }

                result = sBuilder.toString();
            } catch (Exception e) {
                Log.e("StringBui", "Error converting result " + e.toString());
            } finally {
                try {
                    if (inputStream != null)
                        inputStream.close();
                } catch (IOException e) {
                    Log.e("IOException", e.toString());
                }
            }
            // The return value is ignored, because onPostExecute reads the result field instead.
            return "";
        }

        protected void onPostExecute(String v) {
            try {
                // An empty or malformed result throws here and is logged, so no snackbar appears.
                JSONObject jObject = new JSONObject(result);
                int serverVersion = jObject.getInt("version");
                Log.d("CheckMotdAndVersion","[VERSION] APP_V: " + version + " - SERVER_V: " + serverVersion);
                // Example: with version 0 and a server value of 3, the snackbar announces version
                // 3. A server value of 0 shows nothing.
                if(serverVersion > version)
                    announceNewVersion(serverVersion);

                // getJSONObject throws when "motd" is absent or is not an object, but the version
                // check above has already run by then. An empty msg shows nothing.
                JSONObject motd = jObject.getJSONObject("motd");
                if (motd != null && motd.getString("msg") != null && !motd.getString("msg").isEmpty())
                    announceMotd(motd.getString("msg"));

            } catch (JSONException e) {
                Log.e("JSONException", "Error: " + e.toString());
            } // catch (JSONException e)
        }

    }

}
