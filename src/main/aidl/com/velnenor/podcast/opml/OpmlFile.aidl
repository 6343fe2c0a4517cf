package com.velnenor.podcast.opml;

parcelable OpmlFile;
