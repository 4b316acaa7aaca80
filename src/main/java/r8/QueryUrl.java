package r8;

import android.net.Uri;

public class QueryUrl {
   // builds a URL with query parameters; build().toString() is the URL
   public static class Builder {
      private final Uri.Builder builder;

      public Builder(String url) {
         builder = Uri.parse(url).buildUpon();
      }

      public Builder addQueryParameter(String name, String value) {
         builder.appendQueryParameter(name, value);
         return this;
      }

      public Uri build() {
         return builder.build();
      }
   }
}
