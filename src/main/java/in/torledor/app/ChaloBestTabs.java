package in.torledor.app;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.Toast;

import java.util.Stack;

/**
 * Hosts the four bus tabs and registers itself and its TabHost on CBApp so other activities can
 * switch tabs.
 */
public class ChaloBestTabs extends TabActivity {
	LocationManager locationManagerNetwork;
	LocationListener locationListenerNetwork;
	
	/**
	 * These tags are the ids that onTabChanged receives, and the listener compares against them,
	 * so renaming one changes which checks apply.
	 */
	private String TAB_0_TAG = "find";
    private String TAB_1_TAG = "route";
    private String TAB_2_TAG = "journey";
    private String TAB_3_TAG = "map";

    CBApp mApp;
    Activity activity;
    boolean bInitDone = false;
    final int welcomeScreenDisplay = 3000;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        //Initialisation: show the disclaimer
        new Eula(this).show();
        
        activity = this;
        
        //init global app
        mApp = ((CBApp)getApplication());
        mApp.CBTabActivity = this;
        
        setupBusTabs();
    }

    void setupBusTabs()
    {
        Resources res = getResources();
        
        TabHost cbtabhost = getTabHost();  // The activity TabHost
        // setup() is called only here; setupTrainTabs reuses the same host without calling it
        // again.
        cbtabhost.setup();
        // keep a global reference to the tabhost
        mApp.tabhost = cbtabhost;

        TabHost.TabSpec spec;      // Resusable TabSpec for each tab
        Intent intent;      // Reusable Intent for each tab

	    // Create an Intent to launch an Activity for the tab (to be reused)
	    intent = new Intent().setClass(this, ActFind.class);
	
	    // Initialize a TabSpec for each tab and add it to the TabHost
	    spec = cbtabhost.newTabSpec(TAB_0_TAG).setIndicator("Find", res.getDrawable(R.drawable.ic_tab_find)).setContent(intent);
	    cbtabhost.addTab(spec);        
	
	    // Do the same for the other tabs
	    intent = new Intent().setClass(this, ActRoute.class);
	    spec = cbtabhost.newTabSpec(TAB_1_TAG).setIndicator("Route",res.getDrawable(R.drawable.ic_tab_route)).setContent(intent);
	    cbtabhost.addTab(spec);

	    intent = new Intent().setClass(this, ActJourney.class);
	    spec = cbtabhost.newTabSpec(TAB_2_TAG).setIndicator("Journey", res.getDrawable(R.drawable.ic_tab_journey)).setContent(intent);
	    cbtabhost.addTab(spec);

	    intent = new Intent().setClass(this, ActRouteMap.class);
	    spec = cbtabhost.newTabSpec(TAB_3_TAG).setIndicator("Map", res.getDrawable(R.drawable.ic_tab_map)).setContent(intent);	    
	    cbtabhost.addTab(spec);

        // Find is index 0 and is shown first, so 0 starts the tab history stack. If the add
        // throws, an empty stack is created instead, without the 0.
        try
        {
        	//Set app's stack
            mApp.stackActivity.add(Integer.valueOf(0));
        }
        catch(Exception e)
        {
        	//activity stack may not exist
            CBLog.e("ChaloBEST - Chalobesttabs:setupbustabs - ", e.getMessage());
            e.printStackTrace();
            mApp.stackActivity = new Stack<Integer>();            
        }
		cbtabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() 
		{
			@Override
			public void onTabChanged(String tabId) 
			{
				//debug
				String soutMsg;
				 
			    // Fetch the application object again if the field has been cleared.
			    if(mApp == null)
			    {
			    	mApp = (CBApp)getApplication();
			    	CBLog.e("ChaloBEST: ChaloBestTabs -", "Reinit mapp");
			    }
			    soutMsg = "Index - " + tabId;
			    CBLog.i("Current Tab: ", soutMsg);
		    	
                // Indexes pushed to stackActivity follow tab order: 1 is Route, 2 is Journey, 3 is
                // Map. Find (0) is never pushed here.
                if(TAB_1_TAG.equals(tabId))
                {
                	mApp.stackActivity.add(Integer.valueOf(1));
                }
                
                if(TAB_2_TAG.equals(tabId))
                {
	    			// Journey needs non-blank journey parameters; otherwise the user is sent back
	    			// to Find and nothing is pushed. Switching to tab 0 re-enters this listener
	    			// with "find", which pushes nothing.
	    			if((CBApp.msJourneyParams == null) || 
	    			   (CBApp.msJourneyParams.trim().length() == 0))
	    			{
                    	Toast.makeText(ChaloBestTabs.this, "Please select a route to show Journey", Toast.LENGTH_SHORT).show();
	    				mApp.tabhost.setCurrentTab(0);
	    			}
	    			else
	    			{
	    				mApp.stackActivity.add(Integer.valueOf(2));
	    			}
                }
                
                if(TAB_3_TAG.equals(tabId))
                {
                	// Map needs a chosen bus number. A null msBusNo sends the user back to Find
                	// the same way; an empty string passes this check.
                	if(mApp.msBusNo == null)
                	{
                		Toast.makeText(ChaloBestTabs.this, "Please select a Journey before selecting Map", Toast.LENGTH_SHORT).show();
                		mApp.tabhost.setCurrentTab(0);
                	}
                	else
                		mApp.stackActivity.add(Integer.valueOf(3));
                }
			}
		});
    }
    
    /**
     * Adds a single Trains tab to the activity's existing TabHost and selects index 0.
     * mApp.tabhost is pointed at this host.
     */
    public void setupTrainTabs()
    {
        Resources res = getResources();
        
        TabHost trainTabHost = getTabHost();  // The activity TabHost
        
        // keep a global reference to the tabhost
        mApp.tabhost = trainTabHost;

        TabHost.TabSpec spec;      // Resusable TabSpec for each tab
        Intent intent;      // Reusable Intent for each tab

	    // Create an Intent to launch an Activity for the tab (to be reused)
	    intent = new Intent().setClass(this, ActTrains.class);
	
	    // Initialize a TabSpec for each tab and add it to the TabHost
	    spec = trainTabHost.newTabSpec("trains").setIndicator("Trains", res.getDrawable(R.drawable.ic_tab_trains)).setContent(intent);
	    trainTabHost.addTab(spec);
	    trainTabHost.setCurrentTab(0);
    }
}
