/*
 * Runs two database steps in sequence. Starting from an already-completed task, GetMyCRsTask
 * produces a list of keys and GetProfilesTask turns those keys into profiles. The returned task
 * fails if either step fails.
 */
package com.nortanix.nortanix.fb_db.Tasks;

import com.nortanix.nortanix.fb_db.FbCarereceiver.ProfileModel;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class FBTasker{

	final GetMyCRsTask getMyCRsTask;
	final GetProfilesTask getProfilesTask;

	public FBTasker(GetMyCRsTask getMyCRsTask, GetProfilesTask getProfilesTask) {
		this.getMyCRsTask = getMyCRsTask;
		this.getProfilesTask = getProfilesTask;
	}

	public Task<List<ProfileModel>> executeAllProfiles(){
		return Tasks.<Void>forResult(null)
				.continueWithTask(getMyCRsTask)
				.continueWithTask(getProfilesTask);
	}
}
