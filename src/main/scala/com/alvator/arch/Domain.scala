package com.alvator.arch

object Domain {
  /**
    * The details in a URL includes both a domain and a user within that domain (separated by a ':'). This method
    * breaks the string into a pair of strings representing these entities.
    *
    * @param s the string of the form "domain:user"
    * @return tuple with first part containing the domain and second containing the user.
    */
  def splitDomainAndUserName(s: String): (Domain, String) = s.indexOf(":") match {
    // Without a colon the whole string is the domain and the user is empty.
    case -1 => Domain(s) -> ""
    // Splits at the first ':' only, so "acme:bob:x" gives Domain("acme") and user "bob:x"; a '/'
    // before the colon makes Domain throw.
    case n => Domain(s.substring(0, n)) -> s.substring(n + 1)

  }

}

/**
  * Represents a domain. A domain is a single name with no "/" or ":" in it.
  *
  * @param name The name of this domain.
  */
case class Domain(name: String) {
  require((name indexOf ":") < 0 && (name indexOf "/") < 0, s"Bad domain name $name")
  // Rejects an Option's toString, such as "Some(acme)", passed as a name.
  require(!name.startsWith("Some("), s"Bad domain name using Option: $name")

  /**
    * The path representation of this domain.
    */
  lazy val path = new Path(List(name))

  /**
    * @return The name for this domain.
    */
  override def toString(): String = name
}
