package com.mivorio.dev640835.app634405;

final class Audio190700$17 implements TrackInfoListener {

		final Audio190700 this$0;
		final AudioItem val$item;
		
		Audio190700$17(Audio190700 this$0, AudioItem audioitem) {
			super();
			this.this$0 = this$0;
			val$item = audioitem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackinfo) {
		      this$0.removeDialog(3); // track info progress dialog
					Audio190700.clearTrackInfoDialog(this$0);
					this$0.trackInfoTitle = val$item.title;
		      if(trackinfo != null) {
		        this$0.trackInfoArtist = trackinfo.artist;
		        this$0.trackInfoAlbum = trackinfo.album;
						this$0.trackInfoYear = trackinfo.year;
		      } else {
		        this$0.trackInfoArtist = "";
		        this$0.trackInfoAlbum = "";
						this$0.trackInfoYear = "";
					}
					// The shoutcast field is always cleared on this path.
					this$0.trackInfoShoutcast = "";
		      this$0.trackInfoDescription = val$item.description;

					Audio190700.prepareTrackInfo(this$0);
		      this$0.showingTrackInfo = true;
					Audio190700.refreshTrackInfoViews(this$0);
		      this$0.showDialog(2); // track info dialog
		}

	}
