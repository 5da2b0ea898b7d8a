package imf.mob.purger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * One step of the purger chain: starts the next activity (mNext) in a new task and finishes this one.
 */
public class RecentActivityPurgerBase extends Activity {
	
	/**
	 * Subclass constructors must set this, since onCreate runs after construction and reads it.
	 */
	protected Class mNext;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);        
        
        Intent intent = new Intent();
        // If the launch throws, finish() is skipped and this step stays open.
        try
        {
            intent.setClass(this, mNext);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent); 
            finish(); 
        }
        catch(Exception e)
        { 
        	System.out.println("...EXCEPTION IN PURGER BASE...");
        }   
	}
}
