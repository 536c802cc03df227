/*
 * Reads text, markup and attributes out of jsoup-parsed pages, finding elements by id or by CSS
 * selector, and splits strings into trimmed parts. Each lookup method checks for a null page and
 * runs the lookup inside a try block. When the element is missing or any step throws, it falls
 * back to an empty string, an empty Elements or null, so callers get a value instead of an
 * exception. The index-based methods take an Elements list, such as one from
 * getElementsByAttribute, and read its members by position. getIdByIndex also writes a generated
 * id back onto a list member.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.util;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.context.WebContext;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class WebElementUtils extends AbstractWebAction<WebContext>
{
    /**
     * Lazily created shared instance returned by getInstance; the class keeps no other state, so
     * all callers share one stateless helper.
     */
    private static WebElementUtils instance = null;

    @Override
    protected int doAction( WebContext navigationContext ) throws WebNavigationException
    {
        // Always returns 0 and ignores the context; the class is used through its helper methods
        // rather than as a navigation step.
        return 0;
    }

    public static WebElementUtils getInstance()
    {
        if ( instance == null )
            instance = new WebElementUtils();

        return instance;
    }

    /**
     * Picks a lookup from the attribute keyword, compared without case. html and select return
     * trimmed inner markup, found by id or by selector. value and onclick read that attribute,
     * first by id and then by selector. id reads the id attribute of the element with that id. An
     * unknown keyword leaves the result empty. The result is HTML-unescaped, so the entity &amp;
     * comes back as &.
     */
    public String getValueByAttribute( Document document, String attribute, String value )
    {
        String response = "";

        if ( document == null )
            return response;

        try
        {
            if ( "html".equalsIgnoreCase( attribute ) )
            {
                // Gets Web Page information (divs, tables, tds)
                response = document.getElementById( value ).html().trim();
            }
            if ( "value".equalsIgnoreCase( attribute ) )
            {
                // The inner catch absorbs a missing id, so the selector fallback below still runs.
                try
                {
                    response = document.getElementById( value ).attr( attribute );
                }
                catch ( Exception e )
                {
                }

                // jsoup's attr returns an empty string when the attribute is absent, which also
                // triggers the fallback. The selector form reads the attribute from the first
                // matched element that has it, for example with value input[name=q].
                if ( StringUtils.isEmpty( response ) )
                {
                    response = document.select( value ).attr( attribute );
                }
            }
            if ( "select".equalsIgnoreCase( attribute ) )
            {
                // Gets Web Page information (divs, tables, tds)
                response = document.select( value ).html().trim();
            }
            if ( "id".equalsIgnoreCase( attribute ) )
            {
                response = document.getElementById( value ).attr( attribute );
            }

            if ( "onclick".equalsIgnoreCase( attribute ) )
            {
                try
                {
                    response = document.getElementById( value ).attr( attribute );
                }
                catch ( Exception e )
                {
                }

                if ( StringUtils.isEmpty( response ) )
                {
                    response = document.select( value ).attr( attribute );
                }
            }

            response = StringEscapeUtils.unescapeHtml4( response );

        }
        catch ( Exception e )
        {
            return response;
        }

        return response;
    }

    /**
     * Uses the same keyword dispatch as the Document overload but searches under the given
     * element. It returns the text without HTML unescaping, so entities stay as written.
     */
    public String getValueByAttribute( Element document, String attribute, String value )
    {
        String response = "";

        if ( document == null )
            return response;

        try
        {
            if ( "html".equalsIgnoreCase( attribute ) )
            {
                // Gets Web Page information (divs, tables, tds)
                response = document.getElementById( value ).html().trim();
            }
            if ( "value".equalsIgnoreCase( attribute ) )
            {
                try
                {
                    response = document.getElementById( value ).attr( attribute );
                }
                catch ( Exception e )
                {
                }

                if ( StringUtils.isEmpty( response ) )
                {
                    response = document.select( value ).attr( attribute );
                }
            }
            if ( "select".equalsIgnoreCase( attribute ) )
            {
                // Gets Web Page information (divs, tables, tds)
                response = document.select( value ).html().trim();
            }
            if ( "id".equalsIgnoreCase( attribute ) )
            {
                response = document.getElementById( value ).attr( attribute );
            }
            if ( "onclick".equalsIgnoreCase( attribute ) )
            {
                try
                {
                    response = document.getElementById( value ).attr( attribute );
                }
                catch ( Exception e )
                {
                }

                if ( StringUtils.isEmpty( response ) )
                {
                    response = document.select( value ).attr( attribute );
                }
            }
        }
        catch ( Exception e )
        {
            return response;
        }

        return response;
    }

    public Elements getElementsByAttribute( Document document, String value )
    {
        Elements response = new Elements();

        if ( document == null )
            return response;

        try
        {
            // select takes a CSS query; an invalid query throws and leaves the empty Elements in
            // place.
            response = document.select( value );

            if ( response == null )
                response = new Elements();
        }
        catch ( Exception e )
        {
            return response;
        }

        return response;
    }

    /**
     * The document is only checked for null; the text comes from elements. An index outside the
     * list throws and yields an empty string.
     */
    public String getValueByIndex( Document document, Elements elements, int index )
    {
        String response = "";

        if ( document == null )
            return response;

        try
        {
            response = elements.get( index ).html().trim();
            response = StringEscapeUtils.unescapeHtml4( response );
        }
        catch ( Exception e )
        {
            return response;
        }

        return response;
    }

    public String getIdByIndex( Document document, Elements elements, int index )
    {
        String response = "";

        if ( document == null )
            return response;

        try
        {
            response = elements.get( index ).attr( "id" );

            // An element without an id gets one made from its position; for example, index 3 gives
            // id_3. The id is stored on the element so later lookups by that id find it.
            if ( StringUtils.isEmpty( response ) )
            {
                response = "id_" + index;
                elements.get( index ).attr( "id", response );
            }
        }
        catch ( Exception e )
        {
            return response;
        }

        return response;
    }

    public String getClassByIndex( Document document, Elements elements, int index )
    {
        String response = "";

        if ( document == null )
            return response;

        try
        {
            response = elements.get( index ).attr( "class" );
        }
        catch ( Exception e )
        {
            return response;
        }

        return response;
    }

    /**
     * Returns the element with the given id, or null when the page is null or no element has that
     * id.
     */
    public Element getElementByAttribute( Document document, String value )
    {
        Element response = null;

        if ( document == null )
            return response;

        try
        {
            response = document.getElementById( value );
        }
        catch ( Exception e )
        {
            return response;
        }

        return response;
    }

    /**
     * Splits value with split read as a regular expression and returns the trimmed part at index;
     * for example, ("a | b", "\\|", 1) gives b. A null or empty value is returned as it is, and an
     * index past the last part gives an empty string.
     */
    public String split( String value, String split, int index )
    {
        String result = "";

        if ( StringUtils.isEmpty( value ) )
            return value;

        String[] resultArray = value.split( split );

        try
        {
            result = resultArray[index].trim();
        }
        catch ( Exception e )
        {
        }

        return result;
    }
}
