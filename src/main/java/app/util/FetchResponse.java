package app.util;

import encoding.StringUtils;

public class FetchResponse
{
    /**
     * Enum for the status of the fetch response. This is used to specify a status for a request.
     */
    public enum FetchStatus {
        /**
         * OK carries content. HttpFetcher returns UNCHANGED with null content and etag.
         */
        OK,
        UNCHANGED,
        REMOVED,
    }

    /**
     * The eTag to use for the request.
     * It is used to make sure the file has not changed since the last request.
     */
    private String etag;

    /**
     * The actual file content from the request.
     */
    private String content;

    /**
     * The status of the request. Either removed, unchanged, or ok.
     */
    public final FetchStatus status;

    /**
     * Default constructor for FetchResponse.
     *
     * @param contentString The content of the request.
     * @param etagString The eTag of the request.
     * @param statusEnum The Status of the request.
     */
    public FetchResponse(String contentString, String etagString, FetchStatus statusEnum)
    {
        content = contentString;
        // Stored through StringUtils.unquote because HttpFetcher adds the surrounding quotes again
        // when it sends the value as if-none-match.
        etag = StringUtils.unquote(etagString);
        status = statusEnum;
    }

    /**
     * Get the eTag of the request.
     *
     * @return The eTag as a {@link String}.
     */
    public String getEtag()
    {
        return etag;
    }

    /**
     * Get the content of the request.
     *
     * @return The content as a {@link String}.
     */
    public String getContent()
    {
        return content;
    }
}
