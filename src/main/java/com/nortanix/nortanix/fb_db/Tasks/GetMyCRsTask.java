/*
 * Continuation that ignores its incoming task and reads the node from careReceiver.getMyCGsRef
 * once. It completes its own task with the keys of that node's children.
 */
package com.nortanix.nortanix.fb_db.Tasks;

import com.nortanix.nortanix.fb_db.FbCarereceiver.FbCareReceiver;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class GetMyCRsTask implements Continuation<Void, Task<List<String>>> {

	final FbCareReceiver careReceiver;

	public GetMyCRsTask(FbCareReceiver careReceiver) {
		this.careReceiver = careReceiver;
	}

	@Override
	public Task<List<String>> then(Task<Void> task) {
		// The source turns the listener callback into a Task, and exactly one of the branches
		// below completes it.
		final TaskCompletionSource<List<String>> tcs = new TaskCompletionSource<>();
		careReceiver.getMyCGsRef()
				.addListenerForSingleValueEvent(new ValueEventListener() {
					@Override
					public void onDataChange(DataSnapshot dataSnapshot) {
						if(dataSnapshot.exists()){
							List<String> list = new ArrayList<>();
							for (DataSnapshot ds :
									dataSnapshot.getChildren()) {
								// Only the keys are kept, in the order the snapshot returns its
								// children; the child values are ignored.
								list.add(ds.getKey());
							}
							tcs.setResult(list);
						}else{
							// A missing node fails the task with NullPointerException instead of
							// giving an empty list, so a chained continuation's getResult throws.
							tcs.setException(new NullPointerException());
						}
					}

					@Override
					public void onCancelled(DatabaseError databaseError) {
						tcs.setException(databaseError.toException());
					}
				});
		return tcs.getTask();
	}
}
