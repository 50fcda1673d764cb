/*
 * Builds, once per instance, an ordered table from emoticon text to drawable resource ids. It
 * chooses one of six fixed sets by how the lower-cased account name starts. The constructor fills
 * the table straight away, and getEmoticonMap hands out that same table, so nothing is reloaded
 * later and a different account needs a new instance. Each set is filled by its own private
 * method, and exactly one of them runs per instance, chosen by populateEmoticonMap.
 */
package com.pelvitec.Z7.app.im;

import com.pelvitec.Z7.R;

import java.util.LinkedHashMap;

/**
 * Keys are matched as exact text, so every spelling that should show an image needs its own key;
 * variants with and without the "-" nose and in upper and lower case are listed separately.
 */
public class Emoticon
{
  /**
   * Keys keep the order in which the chosen map method put them, and values are R.drawable ids
   * boxed as Integer. Only this class adds entries, but the getter exposes this same object.
   */
  private LinkedHashMap<String, Integer> mEmoticonMap;

  /**
   * A null accountName becomes "default", which starts with none of the tested prefixes, so a null
   * name always yields the default set.
   */
  public Emoticon(String accountName)
  {
    // Without this substitution, the toLowerCase call in populateEmoticonMap would throw
    // NullPointerException.
    if (accountName == null)
      accountName = "default";
    // The map must exist before populateEmoticonMap runs, because every map method writes straight
    // into this field.
    this.mEmoticonMap = new LinkedHashMap();
    populateEmoticonMap(accountName);
  }

  /**
   * Returns the live field rather than a copy, so changes a caller makes are visible to every
   * other holder of this instance. Iterating it visits keys in insertion order.
   */
  public LinkedHashMap<String, Integer> getEmoticonMap()
  {
    return this.mEmoticonMap;
  }

  // Picks the emoticon set by the prefix of the account name.
  private void populateEmoticonMap(String accountName)
  {
    // Lower-casing makes the prefix test ignore case, so a name whose first letters are typed in
    // capitals still selects the same set as its lower-case form.
    String name = accountName.toLowerCase();
    // The first matching branch wins. None of the five prefixes is a prefix of another, so at most
    // one can match. Any other name, including "default", falls through to the default set.
    if (name.startsWith("gmail"))
      mapGtalkIcons();
    else if (name.startsWith("aim"))
      mapAOLIcons();
    else if (name.startsWith("msn"))
      mapMSNIcons();
    else if (name.startsWith("yahoo"))
      mapYahooIcons();
    else if (name.startsWith("icq"))
      mapICQIcons();
    else
      mapDefaultIcons();
  }

  /**
   * Default set: every face is given in both the nosed form (":-)") and the short form (":)").
   * Faces that end in a letter also get upper- and lower-case keys. All thirty keys are distinct.
   */
  private void mapDefaultIcons()
  {
    // Several keys share one drawable, e.g. ":-)" and ":)" both map to emoticon_happy, so the map
    // holds more keys than distinct images.
    this.mEmoticonMap.put(":-)", Integer.valueOf(R.drawable.emoticon_happy));
    this.mEmoticonMap.put(":)", Integer.valueOf(R.drawable.emoticon_happy));
    this.mEmoticonMap.put(":-(", Integer.valueOf(R.drawable.emoticon_sad));
    this.mEmoticonMap.put(":(", Integer.valueOf(R.drawable.emoticon_sad));
    this.mEmoticonMap.put(";-)", Integer.valueOf(R.drawable.emoticon_wink));
    this.mEmoticonMap.put(";)", Integer.valueOf(R.drawable.emoticon_wink));
    this.mEmoticonMap.put(":-D", Integer.valueOf(R.drawable.emoticon_widesmile));
    this.mEmoticonMap.put(":D", Integer.valueOf(R.drawable.emoticon_widesmile));
    // Lower-case copies are needed because lookup is case-sensitive: ":-d".equals(":-D") is false,
    // so without these lines ":-d" would find nothing.
    this.mEmoticonMap.put(":-d", Integer.valueOf(R.drawable.emoticon_widesmile));
    this.mEmoticonMap.put(":d", Integer.valueOf(R.drawable.emoticon_widesmile));
    this.mEmoticonMap.put(":-P", Integer.valueOf(R.drawable.emoticon_tongue));
    this.mEmoticonMap.put(":P", Integer.valueOf(R.drawable.emoticon_tongue));
    this.mEmoticonMap.put(":-p", Integer.valueOf(R.drawable.emoticon_tongue));
    this.mEmoticonMap.put(":p", Integer.valueOf(R.drawable.emoticon_tongue));
    // Here the letter is the first character: "X-(" and "x-(" are both keys, while "X-(" without
    // the nose becomes "X(".
    this.mEmoticonMap.put("X-(", Integer.valueOf(R.drawable.emoticon_angry));
    this.mEmoticonMap.put("X(", Integer.valueOf(R.drawable.emoticon_angry));
    this.mEmoticonMap.put("x-(", Integer.valueOf(R.drawable.emoticon_angry));
    this.mEmoticonMap.put("x(", Integer.valueOf(R.drawable.emoticon_angry));
    this.mEmoticonMap.put(":-S", Integer.valueOf(R.drawable.emoticon_confused));
    this.mEmoticonMap.put(":S", Integer.valueOf(R.drawable.emoticon_confused));
    this.mEmoticonMap.put(":-s", Integer.valueOf(R.drawable.emoticon_confused));
    this.mEmoticonMap.put(":s", Integer.valueOf(R.drawable.emoticon_confused));
    this.mEmoticonMap.put(":-|", Integer.valueOf(R.drawable.emoticon_disappointed));
    this.mEmoticonMap.put(":|", Integer.valueOf(R.drawable.emoticon_disappointed));
    this.mEmoticonMap.put(":-[", Integer.valueOf(R.drawable.emoticon_embarassed));
    this.mEmoticonMap.put(":[", Integer.valueOf(R.drawable.emoticon_embarassed));
    this.mEmoticonMap.put(":-O", Integer.valueOf(R.drawable.emoticon_surprised));
    this.mEmoticonMap.put(":O", Integer.valueOf(R.drawable.emoticon_surprised));
    this.mEmoticonMap.put(":o", Integer.valueOf(R.drawable.emoticon_surprised));
    this.mEmoticonMap.put(":-o", Integer.valueOf(R.drawable.emoticon_surprised));
  }

  /**
   * In this set the surprised face uses "=" as its eyes ("=-O", "=-o"), and several faces exist
   * only in the nosed form. For example ":-[" has no ":[" partner, so ":[" finds nothing when this
   * set is active.
   */
  private void mapICQIcons()
  {
    this.mEmoticonMap.put(":-)", Integer.valueOf(R.drawable.icq_happy));
    this.mEmoticonMap.put(":)", Integer.valueOf(R.drawable.icq_happy));
    this.mEmoticonMap.put(":-(", Integer.valueOf(R.drawable.icq_sad));
    this.mEmoticonMap.put(":(", Integer.valueOf(R.drawable.icq_sad));
    this.mEmoticonMap.put(";-)", Integer.valueOf(R.drawable.icq_wink));
    this.mEmoticonMap.put(";)", Integer.valueOf(R.drawable.icq_wink));
    this.mEmoticonMap.put(":-P", Integer.valueOf(R.drawable.icq_tonque));
    this.mEmoticonMap.put(":P", Integer.valueOf(R.drawable.icq_tonque));
    this.mEmoticonMap.put(":-p", Integer.valueOf(R.drawable.icq_tonque));
    this.mEmoticonMap.put(":p", Integer.valueOf(R.drawable.icq_tonque));
    this.mEmoticonMap.put("=-O", Integer.valueOf(R.drawable.icq_surprised));
    this.mEmoticonMap.put("=-o", Integer.valueOf(R.drawable.icq_surprised));
    this.mEmoticonMap.put(":-[", Integer.valueOf(R.drawable.icq_embarassed));
    // The same text ":-$" maps to a different drawable in each set that contains it, so its
    // meaning depends on which set the account name selected.
    this.mEmoticonMap.put(":-$", Integer.valueOf(R.drawable.icq_nothing_to_say));
    this.mEmoticonMap.put(":-{}", Integer.valueOf(R.drawable.icq_kiss));
    this.mEmoticonMap.put("O:-)", Integer.valueOf(R.drawable.icq_angel));
    this.mEmoticonMap.put("8-)", Integer.valueOf(R.drawable.icq_cool));
    this.mEmoticonMap.put(":-X", Integer.valueOf(R.drawable.icq_shut_up));
    // In Java source "\\" is a single backslash, so this key is the three characters colon,
    // hyphen, backslash.
    this.mEmoticonMap.put(":-\\", Integer.valueOf(R.drawable.icq_mad));
    // The key holds an apostrophe as its second character; ":-(" and ":'-(" are separate keys with
    // separate images.
    this.mEmoticonMap.put(":'-(", Integer.valueOf(R.drawable.icq_crying));
  }

  /**
   * Like the default set, this one pairs nosed and short forms and both letter cases. It adds keys
   * that begin with another symbol, such as ">:O" and "O:-)", which are whole keys and not ":O" or
   * ":-)" with a prefix.
   */
  private void mapAOLIcons()
  {
    this.mEmoticonMap.put(":-)", Integer.valueOf(R.drawable.aim_smile));
    this.mEmoticonMap.put(":)", Integer.valueOf(R.drawable.aim_smile));
    this.mEmoticonMap.put(":-(", Integer.valueOf(R.drawable.aim_frown));
    this.mEmoticonMap.put(":(", Integer.valueOf(R.drawable.aim_frown));
    this.mEmoticonMap.put(";-)", Integer.valueOf(R.drawable.aim_wink));
    this.mEmoticonMap.put(";)", Integer.valueOf(R.drawable.aim_wink));
    this.mEmoticonMap.put(":-D", Integer.valueOf(R.drawable.aim_biggrin));
    this.mEmoticonMap.put(":D", Integer.valueOf(R.drawable.aim_biggrin));
    this.mEmoticonMap.put(":-d", Integer.valueOf(R.drawable.aim_biggrin));
    this.mEmoticonMap.put(":d", Integer.valueOf(R.drawable.aim_biggrin));
    this.mEmoticonMap.put(":-P", Integer.valueOf(R.drawable.aim_sticking_tongue_out));
    this.mEmoticonMap.put(":P", Integer.valueOf(R.drawable.aim_sticking_tongue_out));
    this.mEmoticonMap.put(":-p", Integer.valueOf(R.drawable.aim_sticking_tongue_out));
    this.mEmoticonMap.put(":p", Integer.valueOf(R.drawable.aim_sticking_tongue_out));
    // "/" keys appear here in both forms, ":-/" and ":/".
    this.mEmoticonMap.put(":-/", Integer.valueOf(R.drawable.aim_hmmm));
    this.mEmoticonMap.put(":/", Integer.valueOf(R.drawable.aim_hmmm));
    this.mEmoticonMap.put("=-O", Integer.valueOf(R.drawable.aim_uhoh));
    this.mEmoticonMap.put("=-o", Integer.valueOf(R.drawable.aim_uhoh));
    this.mEmoticonMap.put(":'(", Integer.valueOf(R.drawable.aim_crying));
    this.mEmoticonMap.put(":-*", Integer.valueOf(R.drawable.aim_kissy_face));
    this.mEmoticonMap.put(">:O", Integer.valueOf(R.drawable.aim_yelling));
    this.mEmoticonMap.put(">:o", Integer.valueOf(R.drawable.aim_yelling));
    // Both "O:-)" and "o:-)" are listed because the leading letter is case-sensitive too.
    this.mEmoticonMap.put("O:-)", Integer.valueOf(R.drawable.aim_angel));
    this.mEmoticonMap.put("o:-)", Integer.valueOf(R.drawable.aim_angel));
    this.mEmoticonMap.put("8-)", Integer.valueOf(R.drawable.aim_joe_cool));
    this.mEmoticonMap.put("8)", Integer.valueOf(R.drawable.aim_joe_cool));
    this.mEmoticonMap.put(":-X", Integer.valueOf(R.drawable.aim_lips_are_sealed));
    this.mEmoticonMap.put(":-x", Integer.valueOf(R.drawable.aim_lips_are_sealed));
    this.mEmoticonMap.put(":-[", Integer.valueOf(R.drawable.aim_embarassed));
    this.mEmoticonMap.put(":[", Integer.valueOf(R.drawable.aim_embarassed));
    // ":-!" and ":!" both map to aim_footinmouth; "!" has no other meaning in this set.
    this.mEmoticonMap.put(":-!", Integer.valueOf(R.drawable.aim_footinmouth));
    this.mEmoticonMap.put(":!", Integer.valueOf(R.drawable.aim_footinmouth));
    this.mEmoticonMap.put(":-$", Integer.valueOf(R.drawable.aim_money_where_mouth_is));
    this.mEmoticonMap.put(":$", Integer.valueOf(R.drawable.aim_money_where_mouth_is));
  }

  /**
   * Smaller set: letter faces appear only in upper case, so ":-D" and ":D" have entries but ":-d"
   * and ":d" do not. The same holds for P and O. Some faces, like "B-)" and "x-(", exist only in
   * one spelling.
   */
  private void mapGtalkIcons()
  {
    this.mEmoticonMap.put(":-)", Integer.valueOf(R.drawable.emo_im_happy));
    this.mEmoticonMap.put(":)", Integer.valueOf(R.drawable.emo_im_happy));
    this.mEmoticonMap.put(";-)", Integer.valueOf(R.drawable.emo_im_winking));
    this.mEmoticonMap.put(";)", Integer.valueOf(R.drawable.emo_im_winking));
    this.mEmoticonMap.put(":-(", Integer.valueOf(R.drawable.emo_im_sad));
    this.mEmoticonMap.put(":(", Integer.valueOf(R.drawable.emo_im_sad));
    this.mEmoticonMap.put(":-D", Integer.valueOf(R.drawable.emo_im_laughing));
    this.mEmoticonMap.put(":D", Integer.valueOf(R.drawable.emo_im_laughing));
    this.mEmoticonMap.put(":-P", Integer.valueOf(R.drawable.emo_im_tongue_sticking_out));
    this.mEmoticonMap.put(":P", Integer.valueOf(R.drawable.emo_im_tongue_sticking_out));
    this.mEmoticonMap.put(":-O", Integer.valueOf(R.drawable.emo_im_surprised));
    this.mEmoticonMap.put(":O", Integer.valueOf(R.drawable.emo_im_surprised));
    this.mEmoticonMap.put("B-)", Integer.valueOf(R.drawable.emo_im_cool));
    this.mEmoticonMap.put(":-|", Integer.valueOf(R.drawable.emo_im_undecided));
    this.mEmoticonMap.put(":'(", Integer.valueOf(R.drawable.emo_im_crying));
    // ":-/" maps to emo_im_lips_are_sealed here, while other sets map the same text to other
    // drawables.
    this.mEmoticonMap.put(":-/", Integer.valueOf(R.drawable.emo_im_lips_are_sealed));
    this.mEmoticonMap.put("x-(", Integer.valueOf(R.drawable.emo_im_angry));
    // "<3" has no nose and no case variant; it is the only heart key in this set.
    this.mEmoticonMap.put("<3", Integer.valueOf(R.drawable.emo_im_heart));
  }

  /**
   * Largest set. Besides punctuation faces, it uses parenthesised codes such as "(L)" or "(sn)".
   * These match only with the exact letters and case listed, so when both cases should work, both
   * are put.
   */
  private void mapMSNIcons()
  {
    this.mEmoticonMap.put(":)", Integer.valueOf(R.drawable.msn_smile));
    this.mEmoticonMap.put(":-)", Integer.valueOf(R.drawable.msn_smile));
    this.mEmoticonMap.put(";)", Integer.valueOf(R.drawable.msn_winking));
    this.mEmoticonMap.put(";-)", Integer.valueOf(R.drawable.msn_winking));
    this.mEmoticonMap.put(":(", Integer.valueOf(R.drawable.msn_sad));
    this.mEmoticonMap.put(":-(", Integer.valueOf(R.drawable.msn_sad));
    this.mEmoticonMap.put(":D", Integer.valueOf(R.drawable.msn_laughing));
    this.mEmoticonMap.put(":-D", Integer.valueOf(R.drawable.msn_laughing));
    this.mEmoticonMap.put(":d", Integer.valueOf(R.drawable.msn_laughing));
    this.mEmoticonMap.put(":-d", Integer.valueOf(R.drawable.msn_laughing));
    this.mEmoticonMap.put(":P", Integer.valueOf(R.drawable.msn_tonque));
    this.mEmoticonMap.put(":-P", Integer.valueOf(R.drawable.msn_tonque));
    this.mEmoticonMap.put(":p", Integer.valueOf(R.drawable.msn_tonque));
    this.mEmoticonMap.put(":-p", Integer.valueOf(R.drawable.msn_tonque));
    this.mEmoticonMap.put(":-O", Integer.valueOf(R.drawable.msn_surprised));
    this.mEmoticonMap.put(":O", Integer.valueOf(R.drawable.msn_surprised));
    this.mEmoticonMap.put(":o", Integer.valueOf(R.drawable.msn_surprised));
    this.mEmoticonMap.put(":-o", Integer.valueOf(R.drawable.msn_surprised));
    this.mEmoticonMap.put(":-|", Integer.valueOf(R.drawable.msn_disappointed));
    this.mEmoticonMap.put(":|", Integer.valueOf(R.drawable.msn_disappointed));
    this.mEmoticonMap.put(":-$", Integer.valueOf(R.drawable.msn_embarassed));
    this.mEmoticonMap.put(":$", Integer.valueOf(R.drawable.msn_embarassed));
    this.mEmoticonMap.put(":-S", Integer.valueOf(R.drawable.msn_confused));
    this.mEmoticonMap.put(":S", Integer.valueOf(R.drawable.msn_confused));
    this.mEmoticonMap.put(":-s", Integer.valueOf(R.drawable.msn_confused));
    this.mEmoticonMap.put(":s", Integer.valueOf(R.drawable.msn_confused));
    // Angry uses "@" here (":@", ":-@"), while the default set uses "X-(" forms for angry.
    this.mEmoticonMap.put(":@", Integer.valueOf(R.drawable.msn_angry));
    this.mEmoticonMap.put(":-@", Integer.valueOf(R.drawable.msn_angry));
    this.mEmoticonMap.put("(H)", Integer.valueOf(R.drawable.msn_cool));
    this.mEmoticonMap.put("(h)", Integer.valueOf(R.drawable.msn_cool));
    this.mEmoticonMap.put(":'(", Integer.valueOf(R.drawable.msn_crying));
    this.mEmoticonMap.put("*-)", Integer.valueOf(R.drawable.msn_thinking));
    this.mEmoticonMap.put("8-)", Integer.valueOf(R.drawable.msn_eyeroll));
    this.mEmoticonMap.put("|-)", Integer.valueOf(R.drawable.msn_sleepy));
    this.mEmoticonMap.put(":-#", Integer.valueOf(R.drawable.msn_lips_sealed));
    this.mEmoticonMap.put("8o|", Integer.valueOf(R.drawable.msn_baring_teeth));
    // Longer keys like "<:o)" contain shorter ones such as ":o" as substrings; both are separate
    // entries, and the map itself does nothing about overlap.
    this.mEmoticonMap.put("<:o)", Integer.valueOf(R.drawable.msn_party));
    this.mEmoticonMap.put("+o(", Integer.valueOf(R.drawable.msn_sick));
    this.mEmoticonMap.put("(A)", Integer.valueOf(R.drawable.msn_angel));
    this.mEmoticonMap.put("(a)", Integer.valueOf(R.drawable.msn_angel));
    this.mEmoticonMap.put("8-|", Integer.valueOf(R.drawable.msn_nerd));
    this.mEmoticonMap.put("^o)", Integer.valueOf(R.drawable.msn_sarcastic));
    this.mEmoticonMap.put(":-*", Integer.valueOf(R.drawable.msn_secret));
    this.mEmoticonMap.put("(L)", Integer.valueOf(R.drawable.msn_heart));
    this.mEmoticonMap.put("(l)", Integer.valueOf(R.drawable.msn_heart));
    this.mEmoticonMap.put("(U)", Integer.valueOf(R.drawable.msn_broken_heart));
    this.mEmoticonMap.put("(u)", Integer.valueOf(R.drawable.msn_broken_heart));
    this.mEmoticonMap.put("(sn)", Integer.valueOf(R.drawable.msn_snail));
    // Only upper-case "(S)" is present, so "(s)" finds nothing. ":S" and "(S)" are unrelated keys
    // with different images.
    this.mEmoticonMap.put("(S)", Integer.valueOf(R.drawable.msn_moon));
    this.mEmoticonMap.put("(*)", Integer.valueOf(R.drawable.msn_star));
    this.mEmoticonMap.put("(au)", Integer.valueOf(R.drawable.msn_auto));
    this.mEmoticonMap.put("(B)", Integer.valueOf(R.drawable.msn_beer_mug));
    this.mEmoticonMap.put("(b)", Integer.valueOf(R.drawable.msn_beer_mug));
    this.mEmoticonMap.put("(^)", Integer.valueOf(R.drawable.msn_cake));
    this.mEmoticonMap.put("(C)", Integer.valueOf(R.drawable.msn_coffee));
    this.mEmoticonMap.put("(c)", Integer.valueOf(R.drawable.msn_coffee));
    this.mEmoticonMap.put("(co)", Integer.valueOf(R.drawable.msn_computer));
    this.mEmoticonMap.put("(~)", Integer.valueOf(R.drawable.msn_film));
    this.mEmoticonMap.put("(so)", Integer.valueOf(R.drawable.msn_football));
    this.mEmoticonMap.put("(I)", Integer.valueOf(R.drawable.msn_lightbulb));
    this.mEmoticonMap.put("(i)", Integer.valueOf(R.drawable.msn_lightbulb));
    // Only upper-case "(D)" is keyed, so "(d)" has no entry in this set; putting the same key
    // again leaves the map unchanged.
    this.mEmoticonMap.put("(D)", Integer.valueOf(R.drawable.msn_martini));
    this.mEmoticonMap.put("(D)", Integer.valueOf(R.drawable.msn_martini));
    this.mEmoticonMap.put("(mp)", Integer.valueOf(R.drawable.msn_mobile_phone));
    this.mEmoticonMap.put("(pi)", Integer.valueOf(R.drawable.msn_pizza));
    this.mEmoticonMap.put("(ap)", Integer.valueOf(R.drawable.msn_plane));
    this.mEmoticonMap.put("(pl)", Integer.valueOf(R.drawable.msn_plate));
    // The key is four literal characters, two pipes inside parentheses; nothing here treats the
    // pipe specially.
    this.mEmoticonMap.put("(||)", Integer.valueOf(R.drawable.msn_soup));
    this.mEmoticonMap.put("(ip)", Integer.valueOf(R.drawable.msn_tropic));
    this.mEmoticonMap.put("(um)", Integer.valueOf(R.drawable.msn_umbrella));
    this.mEmoticonMap.put("(T)", Integer.valueOf(R.drawable.msn_phone));
    this.mEmoticonMap.put("(t)", Integer.valueOf(R.drawable.msn_phone));
    this.mEmoticonMap.put("(G)", Integer.valueOf(R.drawable.msn_present));
    this.mEmoticonMap.put("(g)", Integer.valueOf(R.drawable.msn_present));
  }

  /**
   * Several keys in this set are put twice, e.g. ":))" and ":\">". A repeated put on a
   * LinkedHashMap keeps the key's first position and only replaces the value. Each repeat writes
   * the same id, so the result equals putting it once.
   */
  private void mapYahooIcons()
  {
    this.mEmoticonMap.put(":)", Integer.valueOf(R.drawable.yahoo_happy));
    this.mEmoticonMap.put(":-)", Integer.valueOf(R.drawable.yahoo_happy));
    // ":))" is its own key and differs from ":)"; an exact lookup of ":))" returns yahoo_laughing,
    // not yahoo_happy.
    this.mEmoticonMap.put(":))", Integer.valueOf(R.drawable.yahoo_laughing));
    this.mEmoticonMap.put(":-))", Integer.valueOf(R.drawable.yahoo_laughing));
    this.mEmoticonMap.put(":D", Integer.valueOf(R.drawable.yahoo_big_grin));
    this.mEmoticonMap.put(":-D", Integer.valueOf(R.drawable.yahoo_big_grin));
    this.mEmoticonMap.put(":d", Integer.valueOf(R.drawable.yahoo_big_grin));
    this.mEmoticonMap.put(":-d", Integer.valueOf(R.drawable.yahoo_big_grin));
    this.mEmoticonMap.put(":(", Integer.valueOf(R.drawable.yahoo_sad));
    this.mEmoticonMap.put(":-(", Integer.valueOf(R.drawable.yahoo_sad));
    this.mEmoticonMap.put(";)", Integer.valueOf(R.drawable.yahoo_winking));
    this.mEmoticonMap.put(";-)", Integer.valueOf(R.drawable.yahoo_winking));
    this.mEmoticonMap.put(":P", Integer.valueOf(R.drawable.yahoo_tonque));
    this.mEmoticonMap.put(":-P", Integer.valueOf(R.drawable.yahoo_tonque));
    this.mEmoticonMap.put(":p", Integer.valueOf(R.drawable.yahoo_tonque));
    this.mEmoticonMap.put(":-p", Integer.valueOf(R.drawable.yahoo_tonque));
    // Confused is keyed only by the nosed ":-/"; ":/" has no entry in this set.
    this.mEmoticonMap.put(":-/", Integer.valueOf(R.drawable.yahoo_confused));
    this.mEmoticonMap.put(":-O", Integer.valueOf(R.drawable.yahoo_surprise));
    this.mEmoticonMap.put(":O", Integer.valueOf(R.drawable.yahoo_surprise));
    this.mEmoticonMap.put(":-o", Integer.valueOf(R.drawable.yahoo_surprise));
    this.mEmoticonMap.put(":o", Integer.valueOf(R.drawable.yahoo_surprise));
    this.mEmoticonMap.put(":|", Integer.valueOf(R.drawable.yahoo_straight_face));
    this.mEmoticonMap.put(":-|", Integer.valueOf(R.drawable.yahoo_straight_face));
    // Inside the literal, \" is one double quote, so the key is the three characters colon, quote,
    // greater-than.
    this.mEmoticonMap.put(":\">", Integer.valueOf(R.drawable.yahoo_blushing));
    // Both ">:d<" and ">:D<" map to yahoo_big_hug, because the inner letter's case would otherwise
    // split them.
    this.mEmoticonMap.put(">:d<", Integer.valueOf(R.drawable.yahoo_big_hug));
    this.mEmoticonMap.put(">:D<", Integer.valueOf(R.drawable.yahoo_big_hug));
    this.mEmoticonMap.put(":-X", Integer.valueOf(R.drawable.yahoo_lovestruck));
    this.mEmoticonMap.put(":X", Integer.valueOf(R.drawable.yahoo_lovestruck));
    this.mEmoticonMap.put(":-x", Integer.valueOf(R.drawable.yahoo_lovestruck));
    this.mEmoticonMap.put(":x", Integer.valueOf(R.drawable.yahoo_lovestruck));
    this.mEmoticonMap.put(":\">", Integer.valueOf(R.drawable.yahoo_blushing));
    this.mEmoticonMap.put(":->", Integer.valueOf(R.drawable.yahoo_smug));
    this.mEmoticonMap.put(":>", Integer.valueOf(R.drawable.yahoo_smug));
    this.mEmoticonMap.put("B-)", Integer.valueOf(R.drawable.yahoo_cool));
    this.mEmoticonMap.put("b-)", Integer.valueOf(R.drawable.yahoo_cool));
    this.mEmoticonMap.put(":))", Integer.valueOf(R.drawable.yahoo_laughing));
    this.mEmoticonMap.put(":-))", Integer.valueOf(R.drawable.yahoo_laughing));
    this.mEmoticonMap.put(":|", Integer.valueOf(R.drawable.yahoo_straight_face));
    this.mEmoticonMap.put(":-|", Integer.valueOf(R.drawable.yahoo_straight_face));
    // A leading "/" turns ":)" into a separate key, so "/:)" gives the raised-eyebrow image and
    // not the happy one.
    this.mEmoticonMap.put("/:)", Integer.valueOf(R.drawable.yahoo_raised_eyebrow));
    this.mEmoticonMap.put("/:-)", Integer.valueOf(R.drawable.yahoo_raised_eyebrow));
    this.mEmoticonMap.put("=))", Integer.valueOf(R.drawable.yahoo_rofl));
    this.mEmoticonMap.put(":-B", Integer.valueOf(R.drawable.yahoo_nerd));
    this.mEmoticonMap.put(":-b", Integer.valueOf(R.drawable.yahoo_nerd));
    this.mEmoticonMap.put("i-)", Integer.valueOf(R.drawable.yahoo_sleepy));
    this.mEmoticonMap.put("I-)", Integer.valueOf(R.drawable.yahoo_sleepy));
    // The last put in the set; since keys are in insertion order, ":-$" is the final key when the
    // map is iterated.
    this.mEmoticonMap.put(":-$", Integer.valueOf(R.drawable.yahoo_silent));
  }
}
