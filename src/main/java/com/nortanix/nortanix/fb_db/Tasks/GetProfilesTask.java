/*
 * Continuation that takes the id list from the previous task and starts one single-value read of
 * each id's profile reference. It completes its own task once the reads have answered. Each
 * successful read is tagged with its id and added to one shared list, while a missing profile or a
 * cancelled read fails the task. All callbacks share tcs, the profiles list and the answered
 * counter.
 */
package com.nortanix.nortanix.fb_db.Tasks;

import com.nortanix.nortanix.fb_db.FbCaregivers.FbCaregiver;
import com.nortanix.nortanix.fb_db.FbCarereceiver.ProfileModel;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

class GetProfilesTask implements Continuation<List<String>, Task<List<ProfileModel>>> {

	final FbCaregiver caregiver;

	public GetProfilesTask(FbCaregiver caregiver) {
		this.caregiver = caregiver;
	}

	@Override
	public Task<List<ProfileModel>> then(Task<List<String>> task) {
		// If the previous task failed, getResult throws here and the chained task fails with that
		// error.
		final List<String> ids = task.getResult();
		final TaskCompletionSource<List<ProfileModel>> tcs = new TaskCompletionSource<>();
		final List<ProfileModel> profiles = new ArrayList<>();
		// Callbacks may arrive in any order, so completion waits for all of them to answer.
		final int[] answered = {0};
		for (int i = 0; i < ids.size(); i++) {
			// Copying i into a final local lets each callback look up its own id, so the read for
			// ids.get(2) tags its profile with that same id.
			final int index = i;
			caregiver.getProfileRef(ids.get(i))
					.addListenerForSingleValueEvent(new ValueEventListener() {

						        @Override
						        public void onDataChange(DataSnapshot dataSnapshot) {
							        if (dataSnapshot.exists()) {
								        ProfileModel profile = dataSnapshot.getValue(ProfileModel.class);
								        profile.setId(ids.get(index));
								        // Profiles are added in the order the reads answer, which
								        // need not match the order of ids.
								        profiles.add(profile);
							        } else {
								        // trySet is used because several callbacks may try to
								        // complete tcs. Only the first call takes effect and later
								        // ones are ignored, and the counter below still advances
								        // for this id.
								        tcs.trySetException(new NullPointerException());
							        }

							        if (taskIsFinished(answered[0]++, ids.size())) {
								        // Only a non-empty list is handed to tcs, and only if no id
								        // has failed it already.
								        if (!profiles.isEmpty()) {
									        tcs.trySetResult(profiles);
								        }
							        }
						        }

						        @Override
						        public void onCancelled(DatabaseError databaseError) {
							        // A cancelled read does not advance the answered counter.
							        tcs.trySetException(databaseError.toException());
						        }
					        }

					);
		}
		return tcs.getTask();
	}

	/**
	 * For 3 ids, only the third callback to answer passes this check, because 2 + 1 == 3.
	 */
	private boolean taskIsFinished(int index, int contactSize) {
		return index + 1 == contactSize;
	}
}
