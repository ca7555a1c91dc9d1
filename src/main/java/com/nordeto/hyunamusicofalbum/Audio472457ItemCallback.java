/*
 * Callback for one AudioItem request: it passes results to Audio472457.handleItemResult and keeps
 * the error message only for codes -3 and -1, ignoring all others.
 */
package com.nordeto.hyunamusicofalbum;

final class Audio472457ItemCallback implements ItemRequest.Callback {
    final Audio472457 audio;
    final AudioItem item;
    
    Audio472457ItemCallback(Audio472457 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }
    
    @Override
    public final void onResult(ItemResult result) {
        Audio472457.handleItemResult(this.audio, this.item, result);
    }
    
    @Override
    public final void onError(String message, int errorCode) {
        if(errorCode == -3 || errorCode == -1) {
            this.audio.errorMessage = message;
        }
    }
}
