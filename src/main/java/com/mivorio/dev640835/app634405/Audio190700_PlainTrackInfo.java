package com.mivorio.dev640835.app634405;

final class Audio190700_PlainTrackInfo implements Runnable {

		final Audio190700 this$0;
		final AudioItem val$item;
		
		Audio190700_PlainTrackInfo(Audio190700 this$0, AudioItem audioitem) {
			super();
			this.this$0 = this$0;
			val$item = audioitem;
		}

		@Override
		public final void run() {
		      this$0.removeDialog(3); // track info progress dialog
					this$0.clearTrackInfoDialog();
					this$0.refreshTrackInfoViews();
		      this$0.trackInfoTitle = val$item.title;
		      this$0.trackInfoArtist = "";
		      this$0.trackInfoAlbum = "";
					this$0.trackInfoYear = "";
		      this$0.trackInfoShoutcast = "";
		      this$0.trackInfoDescription = val$item.description;

					this$0.prepareTrackInfo();
		      this$0.showingTrackInfo = true;
		      this$0.showDialog(2); // track info dialog
		}

	}
