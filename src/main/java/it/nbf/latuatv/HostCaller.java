/*
 * Wraps one host service call. The string arguments become numbered request parameters, then a
 * ServerRequestTask is built and started, and the call is logged when a tag is given.
 */
package it.nbf.latuatv;

import android.util.Log;

import it.nbf.applibrary.RequestParam;
import it.nbf.applibrary.ServerRequestTask;

import java.util.ArrayList;
import java.util.List;

public class HostCaller {
	
	public static void callHost(BaseActivity activity, String serviceCode, String[] serviceParameters, boolean keepDialogIfCallingNextActivity, String logTag) {
		ServerRequestTask serverRequestTask;
		// Null or empty arguments use the constructor without a parameter list.
		if((serviceParameters==null)||(serviceParameters.length==0)){
			serverRequestTask=new ServerRequestTask(activity, serviceCode);
		}else{
			List<RequestParam> requestParams=new ArrayList<RequestParam>();
            int index = 0;
            while (index < serviceParameters.length) {
                // Names are 1-based with two digits: index 0 becomes v01 and index 9 becomes v10.
                requestParams.add(new RequestParam("v" + String.format("%02d", index+1 ), serviceParameters[index]));
                index++;
            }
			serverRequestTask=new ServerRequestTask(activity, serviceCode, requestParams);
		}
        // keepDialogOpen is set before execute so that it applies to this run.
        if (keepDialogIfCallingNextActivity==true) {
        	serverRequestTask.keepDialogOpen();
		}
		serverRequestTask.execute();
		if(logTag!=null){
			Log.d(logTag, "HOSTCALL: " + serviceCode);
		}
	}

}
