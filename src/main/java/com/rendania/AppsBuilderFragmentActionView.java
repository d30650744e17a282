/*
 * Fragment that opens an external ACTION_VIEW intent for its "uri" argument once the base class
 * reports prepared content with SUCCESS. An "sms" itype adds the "sms_body" argument to the
 * intent. The view inflates the gridview_horizontal layout into the inherited view field before
 * delegating to the base class, and pausing clears history through Utilities.
 */
package com.rendania;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class AppsBuilderFragmentActionView extends AppsBuilderFragment {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		contentPrepared = new AppsBuilderApplication.OnJobCompleteListener() {
			
			@Override
			public void callback(AppsBuilderApplication.ABResult result) {

				if (result.equals(AppsBuilderApplication.ABResult.SUCCESS)) {
					
					// An empty uri means nothing is launched. Parsing and launching sit inside the
					// try, so a failure is printed and not thrown.
					if (!getArguments().getString("uri").equals("")) {
						
						try {
							Uri uri = Uri.parse(getArguments().getString("uri"));
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	
							String itype = getArguments().getString("itype");
							// The itype match ignores case, so "SMS" also adds the message body.
							if (itype != null && itype.equalsIgnoreCase("sms")) {
								intent.putExtra("sms_body", getArguments().getString("sms_body"));
							}
							
							Utilities.startActivity(getActivity(), intent, false, false);
						} catch (Exception exc) {
							exc.printStackTrace();
						}	
					}
				}
			}
		};	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.gridview_horizontal, container, false);
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		Utilities.clearHistory(getActivity(), false);
	}
}
