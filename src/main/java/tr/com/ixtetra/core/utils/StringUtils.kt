/*
 * URL joining and billing period code mapping.
 */
package tr.com.ixtetra.core.utils

/**
 * Adds a slash only if url does not end with one and lastPart does not start with one, so "a" and
 * "b" give "a/b".
 */
fun getConcatenatedUrl(url: String, lastPart: String = ""): String {
    return "${url}${
        if (url.lastOrNull() == '/' || lastPart.firstOrNull() == '/') {
            ""
        } else {
            "/"
        }
    }${lastPart}"
}


/**
 * Maps ISO 8601 period codes such as P1M to names; unknown codes give null.
 */
fun String.toRevXPeriod() : String ?{
  when(this){
      "P6M" -> {
          return "sixMonth"
      }
      "P3M"->{
          return "threeMonth"
      }
      "P2M"->{
          return "twoMonth"
      }
      "P1M"->{
          return "monthly"
      }
      "P1W"->{
          return "weekly"
      }
      "P1Y"->{
          return "yearly"
      }
      else->{
          return null
      }
  }
}
