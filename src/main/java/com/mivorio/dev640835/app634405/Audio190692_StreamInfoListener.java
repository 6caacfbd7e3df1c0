package com.mivorio.dev640835.app634405;

		/**
		 * Listener for the stream info of one item; it keeps the activity and the item to pass
		 * them on with the result.
		 */
		final class Audio190692_StreamInfoListener implements TrackCallbacks.AudioLoadListener
		{
			// Creates a new instance of this inner class.
			Audio190692_StreamInfoListener(final Audio190692 o, final AudioItem audioItem)
			{
				outer = o;
				item = audioItem;
			}

			@Override
			public final void onResult(ShoutcastInfo info)
			{
                outer.showTrackInfo(item, info);
			}

			@Override
			public final void onError(String result, int responseCode)
			{
				// For response codes -3 and -1 the raw result is kept.
				switch (responseCode)
				{
				// Only response codes -3 and -1 store the raw result in lastBadHtml; other codes
				// change nothing.
				case -3:
                case -1:
                    outer.lastBadHtml = result;
					break;
				default:
					break;
				}
			}
			final Audio190692 outer;

			final AudioItem item;
		}
