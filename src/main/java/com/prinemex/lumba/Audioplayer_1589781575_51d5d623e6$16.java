package com.prinemex.lumba;

final class Audioplayer_1589781575_51d5d623e6$16
    implements MediaLoader.Listener
{

    /**
     * Captures the owner and item for the callbacks.
     */
    Audioplayer_1589781575_51d5d623e6$16( final Audioplayer_1589781575_51d5d623e6 wliConsumer, final AudioItem audioItem1)
    {
        owner = wliConsumer;
        item=audioItem1;
    }

    @Override
    public final void onResult(MediaResult xmlresult)
    {
        owner.handleMediaResult(item, xmlresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only these failure codes keep the message
        if(i == -3 || i == -1)
            owner.mediaInfoError = s;
    }
    final Audioplayer_1589781575_51d5d623e6 owner;
    final AudioItem item;
}
