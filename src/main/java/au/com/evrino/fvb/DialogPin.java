package au.com.evrino.fvb;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asks for the PIN. OK sends it to the PIN check service named by the pin_check_url setting, off
 * the main thread, and hands the answer to the listener on the main thread: true or false as the
 * service answered, null when no answer came.
 */
public class DialogPin extends Dialog {
    private final PinListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DialogPin(Context context, PinListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pin);
        final EditText pinET = findViewById(R.id.pin);
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String pin = pinET.getText().toString();
                final String url = getContext().getString(R.string.pin_check_url);
                dismiss();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final Boolean answer = checkPin(url, pin);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onOk(answer);
                            }
                        });
                    }
                }).start();
            }
        });
    }

    /**
     * Posts the PIN as the request body. The service answers "true" or "false"; null means no
     * answer came.
     */
    private static Boolean checkPin(String url, String pin) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(pin.getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[256];
                for (int n; (n = in.read(buffer)) > 0; )
                    body.write(buffer, 0, n);
            }
            return Boolean.valueOf(body.toString("UTF-8").trim());
        } catch (Exception e) {
            return null;
        }
    }
}
