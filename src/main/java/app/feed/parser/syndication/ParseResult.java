/*
 * Immutable outcome of one parse: a code and, only on Success, the feed read; the parser gives
 * null data for Failed and NoChange.
 */
package app.feed.parser.syndication;

import com.appyet.data.Feed;

public class ParseResult {
    public enum ResultCodeEnum { Success, Failed, NoChange }

    private final ResultCodeEnum resultCode;
    private final Feed data;

    public ParseResult(ResultCodeEnum resultCode, Feed data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    public ResultCodeEnum getResultCode() {
        return resultCode;
    }

    public Feed getData() {
        return data;
    }
}
