/*
 * Opens a store page named by a string resource in whichever market the build targets: Amazon, an
 * alternate market or Google Play. Each branch hands MarketLinks.openLink an app link and a web
 * address.
 */
package os.useful.radio.manele.romania;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1576662460_65a48c6ee1 {
	
	public void runIntent( Context context ) {

		String sub_link = context.getApplicationContext().getResources().getString( R.string.Googleplay_1576662460_65a48c6ee1_sublink );

        if( MarketLinks.isAmazonMarket() ) {
            String idOnly = MarketLinks.extractAppId( sub_link );

            // An empty extracted id means no usable Amazon link, so the user gets a short toast
            // instead.
            if( idOnly.length() > 0 ) {
                MarketLinks.openLink( context, "amzn://apps/" + idOnly, "http://www.amazon.com/gp/mas/dl/" + idOnly );
            } else {
                Toast.makeText( context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT ).show();
            }
        } else if( MarketLinks.isAlternateMarket() ) {
        final String appDetailLink = MarketLinks.getAlternateMarketLink( context, sub_link );
        // A null or empty alternate link opens nothing, with no message.
        if( appDetailLink != null && !appDetailLink.equals( "" ) ) {
            MarketLinks.openLink( context, appDetailLink, appDetailLink );
        }
    } else {
            final String link = "market://" + sub_link;
            String web_link = "http://play.google.com/store/";

            if( sub_link.startsWith( "details?" ) || sub_link.startsWith( "developer?" ) ) {
                web_link = "http://play.google.com/store/apps/";
            } else if( sub_link.startsWith( "dev?" ) ) {
                web_link = "https://play.google.com/store/apps/";
            }

            web_link += sub_link;
            MarketLinks.openLink( context, link, web_link );
        }
    }
}
