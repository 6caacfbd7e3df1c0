package com.mivorio.dev640835.app634405;

/**
 * Listener for an audio load started for one item. On success it shows the track info for that
 * item.
 */
final class Audio190700_StreamInfoListener implements TrackCallbacks.AudioLoadListener {

		final Audio190700 outer;
		final AudioItem item;
		
		Audio190700_StreamInfoListener(Audio190700 outer, AudioItem audioitem) {
			super();
			this.outer = outer;
			item = audioitem;
		}

		@Override
		public final void onError(String detail, int errorCode) {
		      // Only error codes -3 and -1 keep the detail text in lastBadHtml; other codes are
		      // ignored.
		      switch(errorCode) 
		      {
		      case -3: // fall through
		      case -1:
					outer.lastBadHtml = detail;
		      	break;
		      default:
		      	break;
		      }
		}

		@Override
		public final void onResult(ShoutcastInfo trackresult) {
		      outer.showTrackInfo(item, trackresult);
		}
	}
