package com.velnenor.picnic;

import com.velnenor.picnic.downloader.http.HttpHeaderRequestParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Wrapper for list containing http header request parameters (eg DRM-header fields).
 * This list is immutable.
 *
 */
public class RequestParameterList {

    private List<HttpHeaderRequestParameter> mHttpHeaderRequestParameterList;

    /**
     * Wraps the Builder's list in a read-only view rather than copying it. The result stays
     * immutable only because create() drops the Builder's reference to that list.
     */
    private RequestParameterList(List<HttpHeaderRequestParameter> list) {
        this.mHttpHeaderRequestParameterList = Collections.unmodifiableList(list);
    }

    /**
     * Get the list of this RequestParameterList.
     *
     * @return the list of request parameters in this RequestParameterList.
     */
    public List<HttpHeaderRequestParameter> getHttpHeaderRequestParameters() {
        return mHttpHeaderRequestParameterList;
    }

    /**
     * Builder class for creating a {@link RequestParameterList}.
     *
     */
    public static class Builder{

        /**
         * Order of addition is kept, and duplicates are allowed.
         */
        private List<HttpHeaderRequestParameter> mHttpHeaderRequestParameterList = new ArrayList<HttpHeaderRequestParameter>();

        /**
         * Add a header field.
         *
         * @param param the {@link HttpHeaderRequestParameter} to add.
         *
         * @return the Builder instance used for chaining method calls.
         *
         * @throws IllegalArgumentException if {@code param} is null.
         */
        public Builder add(HttpHeaderRequestParameter param) {
            if(param == null){
                throw new IllegalArgumentException("Request parameters must never be null.");
            }

            mHttpHeaderRequestParameterList.add(param);
            return this;
        }

        /**
         * Adds all RequestParameters from the provided RequestParameterList.
         *
         * @param listOfParams the RequestParameterList to fetch from.
         *
         * @return the Builder instance used for chaining method calls.
         *
         * @throws IllegalArgumentException if {@code listOfParams} is null.
         */
        public Builder add(RequestParameterList listOfParams) {
            // The elements are copied into this Builder's list, so the source list is left
            // unchanged.
            if(listOfParams == null){
                throw new IllegalArgumentException("Request parameter list must never be null.");
            }

            // Add all the parameters from the provided RequestParameterList
            mHttpHeaderRequestParameterList.addAll(listOfParams.mHttpHeaderRequestParameterList);
            return this;
        }

        /**
         * Create a {@link RequestParameterList} which contains all the settings
         * specified.
         *
         * The Builder should be discarded and not reused after this method is called.
         *
         * @return the RequestParameterList containing all specified settings.
         */
        public RequestParameterList create(){
            RequestParameterList rpl = new RequestParameterList(mHttpHeaderRequestParameterList);
            // After this, add() and create() on the same Builder throw NullPointerException. The
            // returned list can no longer be changed through the Builder.
            mHttpHeaderRequestParameterList = null; // Invalidate the Builder.
            return rpl;
        }
    }
}
