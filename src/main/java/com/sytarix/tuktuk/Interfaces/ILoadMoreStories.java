package com.sytarix.tuktuk.Interfaces;

/** Called by the live feed's adapter when its list reaches the oldest story shown. */
public interface ILoadMoreStories {
    void onLoadMore();
}
