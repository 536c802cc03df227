package com.dortevan.suitegtm.commons.webnavigation.dataextraction;

import com.dortevan.suitegtm.commons.webnavigation.exception.DomElementNotFoundException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * <p>
 * Helper class that provides functionality useful to operate on a JSoup
 * {@link Document}.
 * </p>
 * 
 */
public class DocumentHelper {

    Document document;

    /**
     * <p>
     * Constructor that receives a mandatory {@link Document} to be operated on.
     * </p>
     * 
     * @param document
     *            a JSoup document to be operated on.
     */
    public DocumentHelper(Document document) {
        this.document = document;
    }

    /**
     * <p>
     * Tries to resolve given URI against JSoup document's base URI. URI objects
     * are used because they're better to work with.
     * </p>
     * 
     * @param relativeURI
     *            the relative URI (or absolute as well) to resolve against base
     *            URI
     * @return resolved URI, or null if the document's base URI is invalid. If
     *         <code>relativeURI</code> is absolute, then that is what will be
     *         returned (this handling happens internally)
     * @see URI#resolve(URI)
     * @see #getAbsoluteURI(String)
     */
    public URI getAbsoluteURI(URI relativeURI) {
        try {
            // A malformed base URI returns null here instead of throwing.
            URI baseURI = new URI(document.baseUri());
            return baseURI.resolve(relativeURI);
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * <p>
     * Tries to resolve given URI as a String against JSoup document's base URI.
     * </p>
     * 
     * @param relativeURI
     *            the relative URI (or absolute as well) to resolve against base
     *            URI
     * @return resolved URI, or null if either URI is invalid. If
     *         <code>relativeURI</code> is absolute, then that is what will be
     *         returned (this handling happens internally)
     * @see #getAbsoluteURI(URI)
     */
    public String getAbsoluteURI(String relativeURI) {
        try {
            // Null means either this string or the document's base URI could not be parsed.
            URI abs = getAbsoluteURI(new URI(relativeURI));
            return abs != null ? abs.toString() : null;
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * <p>
     * Finds the redirection URL defined at HTML META element (if any) of the
     * provided JSoup document. The document base URI is not used or changed.
     * 
     * See {@link #getAbsoluteURI(String)} to do this kind of job.
     * </p>
     * 
     * @return extracted redirection URL defined at a META element, or null if
     *         no redirection URL is found at the document
     */
    public String getMetaRedirectionURL() {
        String redirectURL = null;
        Elements elements = document.getElementsByTag("meta");
        for (Element element : elements) {
            // Only the first META with http-equiv "refresh" (any case) and a content attribute is
            // examined. Later ones are ignored even if this one yields no URL.
            if ("refresh".equalsIgnoreCase(element.attr("http-equiv")) && element.hasAttr("content")) {
                // The group takes everything after "url=" up to the end, so content "5; URL=/next"
                // gives "/next". Quotes around the URL are kept, and the result is not resolved
                // against the base URI.
                redirectURL = DataExtractionUtils.retrieveRegexGroupContent(element.attr("content"), "url\\s*\\=\\s*(.+)$");
                break;
            }
        }
        return redirectURL;
    }

    /**
     * <p>
     * Looks for an INPUT DOM element and put its ID and VALUE as a
     * {@link NameValuePair} to the received <code>formParameters</code> List.
     * Search must always be made by the ID attribute or an
     * {@link DomElementNotFoundException} will be thrown. This can be
     * encapsulated to a more specific input field retrieval method if
     * conventions can be followed (see param description).
     * </p>
     * 
     * @param elementId
     *            an id that is supposed to belong to an INPUT element. The
     *            parameter id is expected to match the input's name attribute
     * @param formParameters
     *            a list where retrieved NameValuePair will be placed.
     *            <strong>This parameter must (MUST) not be null or a
     *            NullPointerException will occur</strong>. It can (should) be
     *            empty (that is, with 0 values added to it) or filled by the
     *            previous form parameters the calling code was adding.
     * @throws DomElementNotFoundException
     */
    public void addFormParameterFromInputByID(String elementId, List<NameValuePair> formParameters) throws DomElementNotFoundException {
        try {
            // getElementById returns null when no element has this id; the resulting
            // NullPointerException is turned into the exception below. A null formParameters list
            // also lands in that catch. The id is used as the parameter name, and a missing value
            // attribute gives an empty value.
            formParameters.add(new BasicNameValuePair(elementId, document.getElementById(elementId).attr("value")));
        } catch (NullPointerException e) {
            // it means the JSoup returned null in any of the calls above
            throw new DomElementNotFoundException(DomElementNotFoundException.ElementSearchType.BY_ID, elementId, document.baseUri());
        }
    }

}
