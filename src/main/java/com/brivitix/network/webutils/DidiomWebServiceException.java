/*
 * Checked exception for failed web calls. Its getMessage replaces blank or connection-related text
 * with one fixed hint for the user.
 */
package com.brivitix.network.webutils;

import com.brivitix.utils.UtilTools;

public class DidiomWebServiceException extends Exception
{
  private static final long serialVersionUID = -4316749033372847405L;

  public DidiomWebServiceException()
  {
    super("Didiom Network Exception");
  }

  public DidiomWebServiceException(String message)
  {
    super(message);
  }

  @Override
  public String getMessage()
  {
    String s = super.getMessage();
    // Case-insensitive match: the no-argument message contains "network", so it always yields the
    // hint, while "HttpConnectionError : 404" passes through.
    if ((UtilTools.isNullOrEmpty(s))
      || (s.toLowerCase().contains("host is unresolved"))
      || (s
      .toLowerCase()
      .contains(
        "network")) || 
      (s.toLowerCase().contains("transport")))
      s = "Connection failed. Make sure that Snap Music Desktop is up and running on your computer and your wireless signal is strong.";
    return s;
  }
}
