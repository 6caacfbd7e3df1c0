package com.mivorio.dev640835.app634405;

import android.widget.Toast;

final class Audio190700_TrackInfoFailure implements Runnable {

		final Audio190700 this$0;

		Audio190700_TrackInfoFailure(Audio190700 this$0) {
			super();
			this.this$0 = this$0;
		}

		@Override
		public final void run() {
		      this$0.removeDialog(3); // track info progress dialog
		      Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

}
