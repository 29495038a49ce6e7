/*
 * Shows a modal dialog that registers the device's phone number and then activates it with a code.
 * In the register view (actualState 1) it may prefill the number from the SIM. Register starts a
 * thread that checks the number, calls RemoteAPI.registerUser and switches to the activation view.
 * The thread then polls the "activationCode" preference every 500 ms for up to 120000 ms,
 * advancing the progress bar as it goes. Once a code is present, activatePhone calls
 * RemoteAPI.activatePhone; on success it closes the dialog, sets "phoneActivated", starts
 * MessangiService and binds to it. Background threads change the UI only by posting the Runnable
 * fields to handler.
 */
package com.evvonia.messangi.android.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LoginDialog extends Dialog {

    private Context ctx = null;
    private static Preferences prefs = null;
    private Activity parent = null;
    private Handler handler;
    private EditText validationCode = null;
    private Button btnValidate = null;
    /**
     * 1 means the register view and 2 means the activation view; goodNetwork reads it to decide
     * which view to restore.
     */
    private int actualState;
    private Button btnRegister;
    private Button btnExit;
    private EditText editText;
    private TextView txtHint;

    private TextView txtBadNumber;
    private TextView txtNetworkError;
    private TextView txtEnterValidationCode;
    private ProgressBar pbRegister;



    /**
     * The polling loop in btnRegisterClicked returns as soon as this is false;
     * btnValidateClickListener and badNetwork clear it.
     */
    private boolean progressRunning= false;

    /**
     * Wait limit in milliseconds, also used as the progress bar maximum, so the bar's progress
     * equals the elapsed milliseconds.
     */
    private static final int maxWait = 120000;
    /**
     * Elapsed polling time, written by the polling thread and read by the Runnable it posts to
     * update the bar.
     */
    private int current = 0;

    public LoginDialog(Context context,Activity parent) {
        super(context, R.style.DialogStyle);

        this.ctx = context;
        this.parent = parent;


        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_login);
        setTitle(R.string.app_name);
        prefs = Preferences.getInstance(context);


        loadRegister();
        // A Handler built without a Looper argument binds to the thread running this constructor,
        // so posted Runnables run on that thread.
        handler = new Handler();
    }


    private void loadRegister(){
        actualState=1;
        btnRegister = (Button)findViewById(R.id.btnDoRegister);
        btnRegister.setOnClickListener(btnRegisterClicked);

        btnExit = (Button)findViewById(R.id.btnExit);
        btnExit.setOnClickListener(btnExitClicked);

        txtHint = (TextView)findViewById(R.id.textHint);
        txtHint.setText(R.string.registerHint);

        editText = (EditText)findViewById(R.id.inputPhone);

        // Aquí-  código para sacar el número de teléfono del móvil mediante el SIM
        String phoneNumber = null;
        // On API 23 and later the line number is read only if READ_SMS has been granted; on older
        // versions it is read without that check.
        if (Build.VERSION.SDK_INT >= 23 ) {

            if (parent.checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager tMgr = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
                phoneNumber = tMgr.getLine1Number();
            }
        }else {
            TelephonyManager tMgr = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
            phoneNumber = tMgr.getLine1Number();

        }

        // Adds a leading "+" when it is missing, so "123456789" becomes "+123456789", which passes
        // the format checks in btnRegisterClicked.
        if(phoneNumber!=null){
            if(!phoneNumber.startsWith("+")){
                phoneNumber = "+"+phoneNumber;
            }
            editText.setText(phoneNumber);
        }



        txtNetworkError = (TextView)findViewById(R.id.textBadNetwork);
        txtNetworkError.setVisibility(View.GONE);

        txtBadNumber = (TextView)findViewById(R.id.textBadNumber);
        txtBadNumber.setVisibility(View.GONE);

        txtEnterValidationCode = (TextView)findViewById(R.id.enterValidationCode);
        txtEnterValidationCode.setVisibility(View.GONE);

        pbRegister = (ProgressBar)findViewById(R.id.pbRegister);
        pbRegister.setMax(maxWait);
        pbRegister.setVisibility(View.GONE);

        validationCode = (EditText)findViewById(R.id.validationCode);
        validationCode.setVisibility(View.GONE);

        btnValidate = (Button)findViewById(R.id.btnValidate);
        btnValidate.setOnClickListener(btnValidateClickListener);
        btnValidate.setVisibility(View.GONE);

    }

    /**
     * Both callers run this on a background thread, so the blocking RemoteAPI call stays off the
     * handler's thread; any UI change goes through handler.post.
     */
    private void activatePhone(){
        boolean activationOk = RemoteAPI.activatePhone(ctx,prefs.getString("activationCode").trim());
        if(activationOk) {
            handler.post(closeDialog);
            prefs.saveValue("phoneActivated", "true");

            Intent intent = new Intent(ctx, MessangiService.class);
            ctx.startService(intent);
            Messangi.getInstance().bindService();

        }else{
            // On failure it returns to the register view first and then shows the bad-validation
            // text; the two posts run in this order.
            handler.post(showRegister);
            handler.post(badValidation);
        }
    }


    private View.OnClickListener btnRegisterClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        // Disabled so a second click cannot start another thread; badNumber and showRegister
        // enable it again.
        btnRegister.setEnabled(false);

        Thread loginThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String number = editText.getText().toString().trim();

                // The trimmed number must be at least 9 characters long and start with "+":
                // "+12345678" passes, while "+1234567" and "123456789" are rejected.
                if(number.length()==0 || number.length() < 9 ){
                    handler.post(badNumber);
                    return;
                }
                if(!number.startsWith("+")){
                    handler.post(LoginDialog.this.badNumber);
                    return;
                }

                RemoteAPI.registerUser(ctx,number,true);
                //Habilita barra de progreso

                handler.post(removeAlert);
                handler.post(showActivation);

                // Clears any earlier code so the loop below waits for a new one.
                prefs.saveValue("activationCode","");
                final int wait = 500;

                current = 0;
                progressRunning = true;

                // At 500 ms per step, a full timeout takes 240 iterations.
                while(current<maxWait){
                    Util.info("Check: "+prefs.getString("activationCode").trim());

                    // Checked before the code, so once Validate has cleared the flag this thread
                    // cannot also call activatePhone with the code Validate saved.
                    if(!progressRunning){
                        return;
                    }
                    // A non-empty code ends the wait early, leaving current below maxWait and
                    // selecting the activation branch below.
                    if(!prefs.getString("activationCode").trim().equals("")){
                        break;
                    }
                    try {
                        Thread.sleep(wait);
                        current +=wait;
                    } catch (Exception ex) {
                        Util.error("ERROR: " + ex.getMessage(), ex);
                    }
                    handler.post(new Runnable() {
						
						@Override
						public void run() {
			                pbRegister.setProgress(current);							
						}
					});
               
                }

                // current reaches maxWait only on timeout, so this branch means no code arrived:
                // the register view returns with the bad-SMS text.
                if(current>=maxWait){
                    handler.post(showRegister);
                    handler.post(badSMS);

                }else{
                	 // Stores the registered number before activating with the code that was
                	 // polled.
                	 prefs.saveValue("phoneNumber", number);
                    activatePhone();

                }


            }
        });
        loginThread.start();
        }
    };



    private View.OnClickListener btnValidateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stops the polling thread first so that only the thread started here activates the
            // phone.
            progressRunning = false;
            prefs.saveValue("phoneNumber",editText.getText().toString().trim());
            Preferences.getInstance(getContext()).saveValue("activationCode", validationCode.getText().toString());
            prefs.saveValue("activationCode",validationCode.getText().toString());
            validationCode.setText("");

            // Activation runs on a new thread because it calls the remote API.
            Thread loginThread = new Thread(){
                @Override
                public void run(){
                    activatePhone();
                }
            };
            loginThread.start();
        }
    };

    private View.OnClickListener btnExitClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Ends the whole process rather than just dismissing the dialog.
            System.exit(0);
        }
    };

    private final Runnable badValidation = new Runnable() {
        public void run() {
            txtBadNumber.setText(R.string.badValidation);
            txtBadNumber.setVisibility(View.VISIBLE);

        }
    };

    private final Runnable badSMS = new Runnable() {
        public void run() {
            txtBadNumber.setText(R.string.badSMS);
            txtBadNumber.setVisibility(View.VISIBLE);

        }
    };

    private final Runnable badMobileNetwork = new Runnable() {
        public void run() {
            txtBadNumber.setText(R.string.badMobileNetwork);
            txtBadNumber.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Hides the message only while it still shows the mobile-network text, so other error texts
     * stay visible.
     */
    private final Runnable goodMobileNetwork = new Runnable() {
        public void run() {
            if(txtBadNumber.getText().equals(ctx.getString(R.string.badMobileNetwork))) {
                txtBadNumber.setVisibility(View.GONE);
            }

        }
    };


    /**
     * Hides every control except the network error and stops polling; goodNetwork later restores
     * the view.
     */
    private final Runnable badNetwork = new Runnable() {
        public void run() {
            txtNetworkError.setVisibility(View.VISIBLE);

            btnRegister.setVisibility(View.GONE);
            btnExit.setVisibility(View.GONE);
            btnValidate.setVisibility(View.GONE);
            pbRegister.setVisibility(View.GONE);
            txtHint.setVisibility(View.GONE);
            editText.setVisibility(View.GONE);
            txtEnterValidationCode.setVisibility(View.GONE);
            validationCode.setVisibility(View.GONE);

            progressRunning = false;
        }
    };



    /**
     * Restores whichever view actualState records as current.
     */
    private final Runnable goodNetwork = new Runnable() {
        public void run() {
            if(actualState==1){
                handler.post(showRegister);
            } else {
                handler.post(showActivation);
            }

        }
    };

    /**
     * Re-enables Register and hides the activation controls so the user can correct the number.
     */
    private final Runnable badNumber = new Runnable() {
        public void run() {
            btnRegister.setEnabled(true);
            txtBadNumber.setText(R.string.badNumber);
            txtBadNumber.setVisibility(View.VISIBLE);
            validationCode.setVisibility(View.GONE);
            btnValidate.setVisibility(View.GONE);
            txtEnterValidationCode.setVisibility(View.GONE);
        }
    };

    private final Runnable removeAlert = new Runnable() {
        public void run() {
            txtBadNumber.setVisibility(View.GONE);

        }
    };
    private final Runnable showRegister = new Runnable(){
        public void run() {
            actualState=1;
            txtHint.setText(R.string.registerHint);
            txtHint.setVisibility(View.VISIBLE);
            editText.setVisibility(View.VISIBLE);

            txtNetworkError.setVisibility(View.GONE);
            btnRegister.setEnabled(true);
            btnRegister.setVisibility(View.VISIBLE);
            btnExit.setVisibility(View.VISIBLE);
            pbRegister.setVisibility(View.GONE);
            txtEnterValidationCode.setVisibility(View.GONE);
            validationCode.setVisibility(View.GONE);
            btnValidate.setVisibility(View.GONE);

        }
    };
    private final Runnable showActivation = new Runnable(){
        public void run() {
            actualState=2;
            txtHint.setText(R.string.registerWaits);
            txtHint.setVisibility(View.VISIBLE);
            pbRegister.setProgress(0);
            pbRegister.setVisibility(View.VISIBLE);
            txtEnterValidationCode.setVisibility(View.VISIBLE);

            txtNetworkError.setVisibility(View.GONE);
            validationCode.setVisibility(View.VISIBLE);
            btnValidate.setVisibility(View.VISIBLE);

            editText.setVisibility(View.GONE);
            btnRegister.setEnabled(false);
            btnRegister.setVisibility(View.GONE);
            btnExit.setVisibility(View.GONE);
        }
    };

    /**
     * Sets up the activation view like showActivation and also hides the error text, but leaves
     * txtHint and txtNetworkError visibility unchanged.
     */
    private final Runnable hideButtons = new Runnable(){
        public void run() {
            actualState=2;
            txtBadNumber.setVisibility(View.GONE);

            btnRegister.setEnabled(false);
            pbRegister.setProgress(0);
            pbRegister.setVisibility(View.VISIBLE);
            txtHint.setText(R.string.registerWaits);
            editText.setVisibility(View.GONE);

            btnRegister.setVisibility(View.GONE);
            btnExit.setVisibility(View.GONE);
            txtEnterValidationCode.setVisibility(View.VISIBLE);
            validationCode.setVisibility(View.VISIBLE);
            btnValidate.setVisibility(View.VISIBLE);

        }
    };

    /**
     * Sets up the register view like showRegister, but leaves txtHint and txtNetworkError
     * visibility unchanged.
     */
    private final Runnable showButtons = new Runnable(){
        public void run() {
            actualState=1;
            btnRegister.setEnabled(true);
            pbRegister.setVisibility(View.GONE);
            txtHint.setText(R.string.registerHint);
            editText.setVisibility(View.VISIBLE);
            btnRegister.setVisibility(View.VISIBLE);
            btnExit.setVisibility(View.VISIBLE);
            txtEnterValidationCode.setVisibility(View.GONE);
            validationCode.setVisibility(View.GONE);
            btnValidate.setVisibility(View.GONE);
        }
    };

    private final Runnable closeDialog = new Runnable(){
        public void run() {
            dismiss();

        }
    };

    /**
     * Back ends the process instead of closing the dialog, so the dialog cannot be skipped.
     */
    public void onBackPressed() {
        System.exit(0);
    }


}
