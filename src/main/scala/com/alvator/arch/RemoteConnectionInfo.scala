/*
 * Connects to a remote server on construction: it picks an HTTPS or HTTP URL template, logs on
 * with a form POST, and then resets the base URL to the host and port that lookupUrl reports. The
 * order of the field initialisers carries the setup: urlTemplate must exist before the first
 * BaseUrl, and logonUrl needs that BaseUrl. A failed logon throws from the constructor, so every
 * built instance holds a token and credentials. The service paths are relative, and buildUrl
 * resolves them against the base that is current at call time.
 */
package com.alvator.arch

import java.net.URL

import com.alvator.arch.param.Template
import com.alvator.arch.security.Authentication
import com.alvator.http.client._
import org.json4s.DefaultFormats

class RemoteConnectionInfo(requestedServer: String, requestedPort: String, val domain: String, val userName: String, val password: String) extends LoggingHelper {

  /**
   * Case-class equality compares server and port, and normalise uses it to decide whether the base
   * changed.
   */
  case class BaseUrl(server: String, port: String) {
    val lookup = Map("server" -> server, "port" -> port)
    val baseUrl = new URL(urlTemplate.substitute(lookup))

    val baseUrlString = baseUrl.toString
  }

  implicit val formats = DefaultFormats

  val HTTP_URL = "http://${server}:${port}/elx"

  val HTTPS_URL = "https://${server}:${port}/elx"

  /**
   * Probes the HTTPS alive endpoint on the requested server and port. Any exception from that
   * request, such as a refused connection, selects the plain HTTP template instead.
   */
  val DefaultUrlTemplate = {
    val lookup = Map("server" -> requestedServer, "port" -> requestedPort)
    val https = Template(HTTPS_URL).substitute(lookup) + "/co/query/alive"

    try {
      Http(Request("GET", https, false), ignore)
      HTTPS_URL // HTTPS available
    } catch {
      case ex: Exception => HTTP_URL
    }
  }

  /**
   * The system property overrides the probe result, but the probe has already run by this point
   * either way.
   */
  val urlTemplateProperty = Option(java.lang.System.getProperty("elx.url.template")).getOrElse(DefaultUrlTemplate)
  info(s"UrlTemplateProperty: $urlTemplateProperty")
  val urlTemplate = Template(urlTemplateProperty)

  /**
   * Built only after urlTemplate is set; moved above that line, BaseUrl would read a null
   * template.
   */
  private var _baseUrl = BaseUrl(requestedServer, requestedPort)

  private var _token: Token = _
  private var _credentials: Option[Credentials] = None

  /**
   * Reads the current base, so after normalise the path vals resolve against the new host and
   * port, while logonUrl and logoffUrl keep the base they were built with.
   */
  def buildUrl(path: Path): String = _baseUrl.baseUrlString + path.toString

  // must follow baseUrl
  val logonUrl = buildUrl(Path("/id") / domain / "designer-logon")
  val logoffUrl = buildUrl(Path("/go") / domain / "designer-logoff")

  // service urls
  val urlDomainPath = Path("/do") / domain
  val urlQueryPath = urlDomainPath / "co" / "query"
  val urlUrlLookupPath = urlDomainPath / "co" / "url"
  val urlRepositoryContentPath = urlDomainPath / "dc" / "content"
  val urlRepositoryChooserPath = urlDomainPath / "dc" / "chooser"
  val urlRepositoryServicesPath = urlDomainPath / "dc" / "rest"
  val urlRecentFilesPath = urlDomainPath / "dc" / "recent-files"
  val urlRepositoryToolPath = urlDomainPath / "dc" / "tool"
  val urlAdhocDashboardPath = urlDomainPath / "adhoc" / "dashboard"
  val urlAdhocReportPath = urlDomainPath / "adhoc" / "report"
  val urlDatasourcePath = urlDomainPath / "ds"
  val urlReportPath = urlDomainPath / "re"
  val urlJobPath = urlDomainPath / "jo"
  val urlJDBCEntryPath = urlDomainPath / "co" / "jdbc"
  val urlQueuesPath = urlQueryPath / "queues"
  val urlSchedulerPath = urlDomainPath / "sc" / "engine"
  val urlSearchTagsPath = urlDomainPath / "se" / "tag"
  val urlChorePath = urlDomainPath / "co" / "chore"
  val urlUserGroupDBPath = urlDomainPath / "ad" / "usergroupdb"
  val urlAdminPath = urlDomainPath / "ad" / "tool"
  val urlMimePath = urlDomainPath / "co" / "mime"

  logon() match {
    case Left(msg) =>
      msg.log(this)
      // A message such as "400 Bad password" becomes "(Bad password)"; any other failure adds no
      // detail.
      val info = if (msg.msg startsWith "400 ") s"(${msg.msg.substring(4)})" else ""
      throw new IllegalStateException(s"Logon failed $info")
    case Right(creds) =>
      _token = creds.token
      _credentials = Some(creds)
      Authentication.swingCredentials(creds)
      Authentication.withCredentials(creds) {
        normalise()
      }
      // Only the first successful connection is registered; later instances leave that
      // registration in place.
      if (Option(Elixir.get(classOf[RemoteConnectionInfo])).isEmpty) {
        Elixir.registerInstance(classOf[RemoteConnectionInfo], this)
      }
  }

  def logon(): Either[LogMessage, Credentials] = {
    val params = Map("username" -> userName, "password" -> password)
    Http(Request("POST", logonUrl, false).withForm(params), { r: Response => asJsonObject[Credentials](r) })
  }

  def normalise() {
    lookupUrl(new Path(Nil)) match {
      case Some(weburl) =>
        try {
          val url = new URL(weburl)
          // getPort returns -1 when the URL names no explicit port, and BaseUrl stores that value
          // as the string "-1".
          val newBaseUrl = BaseUrl(url.getHost, String.valueOf(url.getPort))
          if (newBaseUrl == _baseUrl) {
            info("No normalisation needed")
          } else {
            info(s"Normalised to $newBaseUrl")
            _baseUrl = newBaseUrl
          }
        } catch {
          case ex: Exception => error(s"Cannot normalise url using $weburl", ex)
        }
      case None =>
        info("Can't normalise as no web url available")
    }
  }

  def lookupUrl(path: Path): Option[String] = {
    Some(buildUrl(path))
  }

  def token(): Token = _token
  /**
   * Throws if no credentials are set, which cannot happen after construction because a failed
   * logon throws.
   */
  def credentials(): Credentials = _credentials.get

  def logoff() {
    Http(POST(logoffUrl), { r: Response => ignore(r) })
  }

}
