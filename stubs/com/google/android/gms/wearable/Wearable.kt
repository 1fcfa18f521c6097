// Stand-in for the Wear OS data layer (com.google.android.gms.wearable), which needs the Google
// Play services app and a paired watch. The paired watches are those a run or test adds to
// [Wearable.Watches]; messages sent to each are kept there to be read back. Tasks are the real
// play-services-tasks ones.
package com.google.android.gms.wearable

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.CopyOnWriteArrayList

interface Node {
  val id: String
  val displayName: String
  val isNearby: Boolean
}

interface CapabilityInfo {
  val name: String
  val nodes: Set<Node>
}

interface MessageEvent {
  val path: String
  val data: ByteArray
  val sourceNodeId: String
}

abstract class WearableListenerService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  open fun onMessageReceived(messageEvent: MessageEvent) {}
}

class CapabilityClient internal constructor() {
  fun getCapability(name: String, filter: Int): Task<CapabilityInfo> {
    val nodes = Wearable.Watches.all().filter {
      name in it.capabilities && (filter == FILTER_ALL || it.reachable)
    }.toSet<Node>()
    return Tasks.forResult(object : CapabilityInfo {
      override val name = name
      override val nodes = nodes
    })
  }

  companion object {
    const val FILTER_ALL = 0
    const val FILTER_REACHABLE = 1
  }
}

class NodeClient internal constructor() {
  val connectedNodes: Task<List<Node>>
    get() = Tasks.forResult(Wearable.Watches.all().filter { it.reachable })
}

class MessageClient internal constructor() {
  fun sendMessage(nodeId: String, path: String, data: ByteArray?): Task<Int> {
    val watch = Wearable.Watches.all().firstOrNull { it.id == nodeId }
    if (watch == null || !watch.reachable || watch.failing) {
      return Tasks.forException(IllegalStateException("target node $nodeId not connected"))
    }
    watch.received.add(path to String(data ?: ByteArray(0), Charsets.UTF_8))
    return Tasks.forResult(watch.received.size)
  }
}

object Wearable {
  private val capabilityClient = CapabilityClient()
  private val nodeClient = NodeClient()
  private val messageClient = MessageClient()

  @JvmStatic fun getCapabilityClient(context: Context) = capabilityClient
  @JvmStatic fun getNodeClient(context: Context) = nodeClient
  @JvmStatic fun getMessageClient(context: Context) = messageClient

  /** A paired watch: its capabilities, whether it is connected, and the messages it received. */
  class Watch(
    override val id: String,
    override val displayName: String,
    val capabilities: Set<String>,
    val reachable: Boolean = true,
    val failing: Boolean = false,
  ) : Node {
    override val isNearby get() = reachable
    val received = CopyOnWriteArrayList<Pair<String, String>>()
  }

  /** The watches paired with this phone. */
  object Watches {
    private val watches = CopyOnWriteArrayList<Watch>()

    fun add(watch: Watch): Watch = watch.also { watches.add(it) }

    fun all(): List<Watch> = watches.toList()

    fun clear() = watches.clear()
  }
}
