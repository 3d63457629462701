/*
 * Resolves actor references from configured paths through a shared ActorSystem and coordinates
 * orderly shutdown of actor trees. AmbienceSettings finds the ActorSystem lazily through Elixir,
 * reads the path string from its config and resolves it with actorSelection; the synchronous
 * variants block on the async ones through waitFor. ShutdownHandler creates watched children, so
 * their Terminated messages drive awaitingShutdown until the parent can stop itself.
 */
package com.alvator.api

import java.util.concurrent.TimeUnit.MILLISECONDS
import scala.language.{implicitConversions, postfixOps}

import akka.actor._
import akka.util.Timeout

import com.alvator.arch._

object AmbienceSettings {
  val EncPrefix = "{enc}"
  
  object Shutdown extends Serializable
  
  case class CacheVivace(domain:Domain, vivace:ActorRef)
  
  // Values starting with EncPrefix are encrypted; anything else is returned unchanged
  def decrypt(s:String):String ={
    if( s startsWith EncPrefix ) Crypt decrypt (s stripPrefix EncPrefix) 
    else s
  }
}

trait AmbienceSettings {
  
  private val mylog = new NamedLogger(LoggingHelper.logName(getClass))

  /**
   * Lazy, so the system is looked up only on first use, not when the trait is mixed in.
   */
  lazy private  val _system  = Elixir.get(classOf[ActorSystem])
  lazy private  val _config  = _system.settings.config
  
  implicit lazy val DefaultTimeout = {
    // Read in milliseconds; this implicit also bounds resolveOne and every waitFor.
    val t=new Timeout(_config.getDuration("elixir.vivace.timeout", MILLISECONDS), MILLISECONDS)
    mylog.info("Timeout: "+t)
    t
  }
  
  import scala.concurrent._
  import duration._
  import ExecutionContext.Implicits.global
  
  def getModule(path:String):ActorRef = {
    waitFor(s"getModule($path)",getModuleAsync(path)) 
  }
  
  def getModule(path:String,extra:String):ActorRef = {
    waitFor(s"getModule($path,$extra)",getModuleAsync(path,extra))
  }
 
  def getModuleAsync(path:String):Future[ActorRef] = {
    val actorPath=_config.getString(path)
    mylog.info(path+'='+actorPath)
    _system.actorSelection(actorPath).resolveOne
  }
  
  def getModuleAsync(path:String,extra:String):Future[ActorRef] = {
    // The extra text is appended with no separator, so "/user/a" plus "/b" resolves "/user/a/b".
    val actorPath=_config.getString(path)+extra
    mylog.info(path+'['+extra+"]="+actorPath)
    _system.actorSelection(actorPath).resolveOne
  }
 
  def waitFor[T](info: String,awaitable: Awaitable[T]): T = try {
    Await.result(awaitable,DefaultTimeout.duration)
  } catch {
    // Runtime exceptions pass through unlogged; checked ones such as an await TimeoutException are
    // logged, then rethrown.
    case e: RuntimeException => throw e
    case e: Exception =>
      mylog.error(s"Error in waitFor($info): $e")
      throw e
  }
  
  def waitFor[T](awaitable: Awaitable[T]): T = try {
    Await.result(awaitable,DefaultTimeout.duration)
  } catch {
    case e: RuntimeException => throw e
    case e: Exception => 
      mylog.error(s"Error in waitFor: $e")
      throw e
  }
}

trait ShutdownHandler {
  this: Actor with LoggingMixin =>
  import AmbienceSettings._
  
  def buildChild(props:Props, name:String) = {
    val ref = context.actorOf(props,name)
    // Watching is what delivers the Terminated messages awaitingShutdown counts on.
    context watch ref
    log info (s"Created "+ref.path)
    ref
  }
  
  // Stops immediately when there are no children, otherwise asks them to shut down and waits
  def handleShutdown() = {    
    log info "Shutdown requested"
    val cs =context.children
    if( cs.isEmpty){
      log info "Stopped"
      context stop self
    }
    else {
      cs foreach ( _ ! Shutdown )
      log debug "Waiting for children"
      // After this the actor handles only Terminated.
      context become awaitingShutdown
    }
  }
  
  def awaitingShutdown() :Receive = {
    case Terminated(ref) =>
      log debug "Terminated: "+ref
      if( context.children.isEmpty ){
        log info "Stopped"
        context stop self
      }
  }
}
