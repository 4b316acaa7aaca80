/*
 * Keeps hinted titles in order of arrival, with repeats kept.
 */
package com.obnenia.clipglider3;

import java.util.ArrayList;

// the titles of the content that pages hinted at
public class ContentHints extends ArrayList<String> {
   public void addHint(String title) {
      add(title);
   }
}
