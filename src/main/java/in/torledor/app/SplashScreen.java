package in.torledor.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Gravity;

public class SplashScreen extends Activity {
	CBApp mApp;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);


		mApp = (CBApp)getApplication();
		setContentView(R.layout.splashscreen);

		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		
		/*
		 * getDeviceId() returns the unique device ID. For example, the IMEI for GSM and the MEID or
		 * ESN for CDMA phones. Return null if device ID is not available
		 */
		CBApp.mIMEI = tm.getDeviceId(); 

		// The dialog is stored on mApp, not on this activity, and nothing in this class dismisses
		// it.
		mApp.mProgressDialog = ProgressDialog.show(this, null, "Loading ...", true);
		mApp.mProgressDialog.getWindow().setGravity(Gravity.BOTTOM);

		new AsyncLoad().execute();				
	}
	
	private class AsyncLoad extends AsyncTask<Void,Void,Void>
    {
        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected Void doInBackground(Void... params)
        {
    		// Runs off the UI thread, with this activity passed as the context.
    		mApp.init(SplashScreen.this);

            return null;
        }
        
    @Override
    protected void onPostExecute(Void v)
    {    	    
		// Runs on the UI thread after init returns; finish() keeps Back from returning to the
		// splash.
		Intent splashintent = new Intent(SplashScreen.this, ChaloBestTabs.class);
		SplashScreen.this.startActivity(splashintent);
		SplashScreen.this.finish();
    }
    
}

}
