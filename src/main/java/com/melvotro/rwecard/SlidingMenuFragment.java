/*
 * Inflates the sliding menu layout and makes its change-data row open DigiCardEditActivity,
 * started through the hosting activity.
 */
package com.melvotro.rwecard;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SlidingMenuFragment extends Fragment{
	
	
	private String LOGNAME = "SlidingMenuFragment";
	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.slidingmenu_, container, false);
        RelativeLayout btnChangeData = (RelativeLayout) view.findViewById(R.id.itemChangeData);
        
        btnChangeData.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				Log.i(LOGNAME, "Click on ChangeData");
				startActivity(new Intent(getActivity(), DigiCardEditActivity.class));
				
			}
		});
        return view;
    }

}
