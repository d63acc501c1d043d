;; Dispatches Puppet runs and other PXP actions to agents through PCP brokers that connect over
;; websockets, and tracks which agents each broker can reach. The on-connect!, on-message!,
;; on-close! and on-error! factories keep a shared inventory atom keyed by broker URI, and route
;; each incoming reply into a shared registry of waiting channels, keyed by message id or by
;; transaction id and sender. Requests register their expected reply in that registry before
;; sending, so a fast reply is buffered rather than lost. run-agent drives a job: initiate-run!
;; sends a nonblocking request through the freshest broker, wait-for-run-result polls status, and
;; failures fall back to other brokers or to waiting for the node to reconnect. deploy-node and
;; PCPPuppetRunDispatch layer Puppet runs over an OrchestratorDispatch's run-action, building agent
;; flags and turning the run output into a transaction result.
(ns puppetlabs.orchestrator.pcp-dispatch
  (:require [cheshire.core :as json]
            [clj-time.core :refer [now after?]]
            [clojure.core.async :as async :refer [>!! alts!]]
            [clojure.tools.logging :as log]
            [puppetlabs.experimental.websockets.client :as wsc]
            [puppetlabs.i18n.core :as i18n]
            [puppetlabs.kitchensink.core :as ks]
            [puppetlabs.orchestrator.async :refer [<? go-try thread!]]
            [puppetlabs.orchestrator.bolt.utils :as bolt-utils]
            [puppetlabs.orchestrator.errors :as errors]
            [puppetlabs.orchestrator.pcp-dispatch.dispatch-utils :as du]
            [puppetlabs.orchestrator.pcp-dispatch.protocol :as pxp-protocol :refer [OrchestratorDispatch run-action]]
            [puppetlabs.orchestrator.puppet-run-dispatch :as puppet-run-dispatch :refer [PuppetRunDispatch]]
            [puppetlabs.orchestrator.schema.common :as sc]
            [puppetlabs.orchestrator.transport :as transport]
            [puppetlabs.pcp.protocol :as pcp-protocol]
            [schema.core :as s]
            [slingshot.slingshot :refer [throw+ try+]])
  (:import (java.util UUID)))

(def ^{:doc "Time to wait for a response to an inventory request before disconnecting the
  broker."}
  inventory-response-wait-ms (* 12 1000))

(def ^{:doc "Time to wait for a provisional response to a non-blocking request
  (indicating that the action has started) before failing the run."}
  provisional-response-wait-ms (* 60 1000))

(def ^{:doc "Time to wait for a blocking response (ie. status response) before retrying
  or, if multiple attempts have timed out, failing the check."}
  blocking-response-wait-ms (* 12 1000))

(def ^{:doc "Time to wait for a non-blocking response before making a status request.
  Effectively this is the status polling interval."}
  non-blocking-response-wait-ms (* 60 1000))

(def ^{:doc "How long to wait for a node to reconnect after a message send fails."}
  node-reconnection-graceperiod 2000)

(def ^{:doc "How many times to wait for a node to reconnect after a message send fails.
  The total time waited is (* node-reconnection-retries node-reconnection-graceperiod)"}
  node-reconnection-retries 12)

; Handlers called directly by the websocket server

; For each connecting broker, on-connect! sends an inventory request in a
; future. on-message! handles inventory updates and responses. Broker PCP URIs
; are the keys of the inventory atom; each entry holds the URIs of that broker's
; clients along with their connection timestamps. on-close! removes the broker
; from the inventory.

(defn on-close!
  [metrics inventory]
  ;; Removing the broker entry also drops every client URI it reported, so node-brokers stops
  ;; offering this broker for those nodes at once.
  (fn [ws _status-code _reason]
    (.mark (:broker-close-meter metrics))
    (let [uri (du/ws->uri ws)]
      (swap! inventory dissoc uri)
      (log/debug (i18n/trs "Session with {0} disconnected." uri)))))

(defn on-error!
  [metrics]
  ;; Marks the error meter and logs, then rethrows as a slingshot websocket-connection-error
  ;; carrying the peer's common name.
  (fn [ws e]
    (.mark (:error-meter metrics))
    (let [common-name (du/ws->common-name ws)]
      (log/error (i18n/trs "Caught error on websocket connection with {0}: {1}" common-name e))
      (throw+ (errors/websocket-connection-error common-name e)))))

(defn handle-error-in-response-to-message!
  [registry recipient-uri {:keys [id data] :as _message} error-response]
  ;; Clears the pending PXP registration first so nothing keeps waiting on it, then turns the reply
  ;; into a thrown error: a PCP error_message becomes an execution failure carrying the raw data,
  ;; and an rpc_error_message becomes an agent-rpc-error with its description. Any other message
  ;; type matches no case branch and raises IllegalArgumentException.
  (let [transaction-id (:transaction_id data)
        recipient-certname (du/uri->certname recipient-uri)]
    (du/clear-pxp-response! registry id transaction-id recipient-uri)
    (log/trace (i18n/trs "Received error response to message {0}: {1}" id error-response))
    (case (:message_type error-response)
      "http://puppetlabs.com/error_message"
      (throw+ (errors/execution-failure recipient-certname (:data error-response)))
      "http://puppetlabs.com/rpc_error_message"
      (throw+ (errors/agent-rpc-error recipient-certname (:description (:data error-response)))))))

(defn send-message!
  "Lock a websocket connection and send a message"
  [{:keys [ws] :as _broker} message]
  (try
    ;; Locking on the websocket object serialises sends from the send thread pool, so two JSON
    ;; frames for one broker are never written at the same time. Any exception, such as a closed
    ;; session, is logged and rethrown as broker-disconnection, which maybe-run-result handles as a
    ;; lost connection.
    (locking ws
      (wsc/send! ws (json/generate-string message)))
    (catch Exception e
      (log/debug (i18n/trs "Message send failed on broken websocket connection. Error: {0}" (.getMessage e)))
      (throw+ (errors/broker-disconnection (i18n/trs "Message send failed on broken websocket connection"))))))

(defn send-message-async!
  "Send a message over the websocket in a thread, returning any thrown
  exception"
  [broker message]
  ;; Runs the blocking send on the broker's own send-thread-pool instead of inside a go block; the
  ;; request functions read the returned channel with <?.
  (thread! (:send-thread-pool broker)
    (send-message! broker message)))

(defn update-broker-uris!
  "Apply f to the client URIs of the broker at uri, only while that broker is registered, so a
  broker that on-close! removed is not re-created."
  [inventory uri f]
  (swap! inventory #(if (contains? % uri) (update-in % [uri :uris] f) %)))

(defn send-inventory-request!
  "Send an inventory request to a broker. This function is expected to be
   called in a future, and swallows exceptions. Use with caution."
  [broker inventory registry recipient-uri {:keys [id] :as message}]
  (let [node (du/uri->certname recipient-uri)]
    (try+
      (log/debug (i18n/trs "Sending PCP inventory request to {0}" recipient-uri))
      ;; The expectation is registered before the send so that register-inventory-response! finds a
      ;; channel even if the broker answers immediately; without it the reply would be discarded.
      (du/expect-pcp-response! registry id)
      (send-message! broker message)
      (let [response (du/wait-on-pcp-response registry id inventory-response-wait-ms)]
        (du/clear-pcp-response! registry id)
        (if response
          (if (du/error-response? response)
            (log/error (i18n/trs "Received error in response to initial inventory request to {0}: {1}" node (:data response)))
            ;; Every reported client URI gets the same timestamp, the time the reply was processed;
            ;; for example uris [a b] become {a t, b t}. These timestamps are what node-brokers
            ;; sorts on.
            (let [uris (zipmap (:uris (:data response)) (repeat (now)))]
              (update-broker-uris! inventory recipient-uri (constantly uris))))
          (do
            (log/warn (i18n/trs "Timed out waiting for inventory response from {0}, closing connection" node))
            ;; A broker that does not answer within inventory-response-wait-ms (12 s) is closed
            ;; with code 4002, and on-close! then removes its inventory entry.
            (wsc/close! (:ws broker) 4002 (i18n/tru "connection unsuccessful")))))
      ;; This runs inside a future whose value is never read, so exceptions here end at this debug
      ;; log.
      (catch Exception e
        (log/debug (i18n/trs "Caught exception on initial inventory request to {0}: {1}" node (.getMessage e)))))))

(defn register-inventory-response!
  "Retrieve an inventory response promise from the pcp subregistry, and deliver
  'message' to it."
  [registry
   {:keys [in_reply_to sender data] :as message}]
  ;; Delivers only when an inventory request is waiting under in_reply_to; the >!! result, true for
  ;; a successful put, becomes register-response!'s truthy result.
  (when-let [response-promise (du/get-pcp-response registry in_reply_to)]
    (log/info (i18n/trs "Received inventory response from {0}: {1} connected clients" sender (count (:uris data))))
    (>!! response-promise message)))

(defn register-error-response!
  "Deliver an error response to the associated promise in the pcp subregistry."
  [registry {:keys [in_reply_to] :as message}]
  ;; Matched by message id through in_reply_to, like inventory replies, not by transaction id.
  (when-let [error-promise (du/get-pcp-response registry in_reply_to)]
    (>!! error-promise message)))

(defn register-rpc-response!
  [registry
   {:keys [sender data] :as message}]
  (let [transaction-id (:transaction_id data)]
    ;; PXP replies are matched by the transaction_id in their data plus the sender's URI, not by
    ;; message id.
    (when-let [response-promise (du/get-pxp-response registry transaction-id sender)]
      (>!! response-promise message))))

(defn register-provisional-response!
  "Deliver the result of an rpc_provisional_response to the appropriate
  promise, and replace that promise with a new one to receive the eventual
  rpc_non_blocking_response or rpc_error_message that will follow when the
  action finishes.

  This is handled here because it ensures that the rpc_non_blocking_response
  can't be processed until a promise is in place for it, so there's no chance
  that it will be dropped."
  [registry
   {:keys [sender data] :as message}]
  (let [transaction-id (:transaction_id data)]
    (when-let [response-promise (du/get-pxp-response registry transaction-id sender)]
      (du/expect-pxp-response! registry transaction-id sender)
      (>!! response-promise message))))

(defn register-response!
  [registry _inventory
   {:keys [message_type sender data] :as message}]
  ;; Each branch validates data against its schema, which throws on mismatch, and then delivers the
  ;; message. A nil result means no channel was waiting, and that is logged as unexpected; a
  ;; message_type outside these six matches no branch, so case throws IllegalArgumentException
  ;; instead.
  (let [response
        (case message_type
          "http://puppetlabs.com/error_message"
          (do (s/validate s/Str data)
              (register-error-response! registry message))
          "http://puppetlabs.com/rpc_blocking_response"
          (do (s/validate pxp-protocol/BlockingResponse data)
              (register-rpc-response! registry message))
          "http://puppetlabs.com/rpc_provisional_response"
          (do (s/validate pxp-protocol/ProvisionalResponse data)
              (register-provisional-response! registry message))
          "http://puppetlabs.com/inventory_response"
          (do (s/validate pcp-protocol/InventoryResponse data)
              (register-inventory-response! registry message))
          "http://puppetlabs.com/rpc_error_message"
          (do (s/validate pxp-protocol/RPCErrorMessage data)
              (register-rpc-response! registry message))
          "http://puppetlabs.com/rpc_non_blocking_response"
          (do (s/validate pxp-protocol/NonBlockingResponse data)
              (register-rpc-response! registry message)))]
    (if (not response)
      (log/debug (i18n/trs "Received unexpected message from {0}: {1}" sender message))
      (log/trace (i18n/trs "Processed {0} from {1}: {2}" message_type sender message)))))

(defn update-broker-inventory
  [timestamp uris {:keys [client change]}]
  (if (neg? change)
    (dissoc uris client)
    (assoc uris client timestamp)))

(defn process-inventory-update!
  [metrics {:keys [data sender]} inventory]
  ;; Updates from a broker with no inventory entry, because it closed or was never authorised, are
  ;; ignored rather than creating one.
  (if (contains? @inventory sender)
    (let [changes     (:changes data)
          {connections 1, disconnections -1}
                      ;; The merge supplies zeros so both meters can be marked even when one kind
                      ;; is absent: changes of +1, +1 and -1 give connections 2 and disconnections
                      ;; 1. Changes with any other value are still applied by
                      ;; update-broker-inventory but counted in neither meter.
                      (merge {1 0, -1 0} (frequencies (map :change changes)))
          apply-changes (fn [uris] (reduce (partial update-broker-inventory (now)) uris changes))]
      (.update (:inventory-updates metrics) (count changes))
      (.mark (:agent-connect-meter metrics) connections)
      (.mark (:agent-disconnect-meter metrics) disconnections)
      (update-broker-uris! inventory sender apply-changes)
      (log/debug (i18n/trs "Processed inventory update from {0}. Connections: {1} Disconnections: {2}" sender connections disconnections)))
    (log/info (i18n/trs "Received inventory update from disconnected broker {0}, ignoring." sender))))

(defn on-message!
  [metrics registry inventory]
  (fn [ws text]
    (.mark (:message-meter metrics))
    ;; assoc-if-new only fills :sender when the message lacks one, so replies forwarded from agents
    ;; keep the agent URI used for PXP matching, while messages without a sender are attributed to
    ;; the broker.
    (let [message         (ks/assoc-if-new
                            (json/parse-string text true)
                            ; When the message has no sender, use the URI of the
                            ; websocket connection (ie, the broker).
                            :sender (du/ws->uri ws))
          message_type (:message_type message)]
      ;; Inventory updates change the inventory atom; every other message type is a reply routed
      ;; through the registry.
      (if (= message_type "http://puppetlabs.com/inventory_update")
        (process-inventory-update! metrics message inventory)
        (register-response! registry inventory message))
      (log/trace (i18n/trs "Processed message via {0}: {1}" (du/ws->uri ws) message)))))

(defn set-max-message-size!
  [ws max-message-size]
  ;; initiate-run! later reads this limit back through get-max-message-size to reject oversized
  ;; requests before sending.
  (.setMaxTextMessageSize (.getPolicy (.getSession ws)) max-message-size))

(defn on-connect!
  [metrics inventory registry send-thread-pool auth-check max-message-size idle-timeout]
  (fn [ws]
    (.mark (:broker-connect-meter metrics))
    ;; The size limit and idle timeout are applied before the authorisation check, so they hold
    ;; even for a connection about to be closed.
    (set-max-message-size! ws max-message-size)
    (wsc/idle-timeout! ws idle-timeout)
    (let [uri               (du/ws->uri ws)
          {:keys [authorized]} (du/connection-allowed? ws auth-check)]
      (if authorized
        (let [inventory-request (du/inventory-request "pcp://*/agent")
              broker {:uri uri
                      :ws ws
                      :uris {}
                      :send-thread-pool send-thread-pool}]
          (do
            (swap! inventory assoc uri broker)
            (log/info (i18n/trs "Registered connection from {0}" uri))
            (log/info (i18n/trs "Sending initial inventory request to {0}" uri))
            ;; The broker is stored with no clients before the request goes out, so inventory
            ;; updates and on-close! find its entry; the request runs in a future because it can
            ;; block up to 12 s for the reply.
            (future (send-inventory-request! broker inventory registry uri inventory-request))))
        ;; 4002 is the same close code used when the inventory request times out.
        (wsc/close! ws 4002 (i18n/tru "connection unsuccessful"))))))

(defn send-blocking-request!
  "Sends a blocking request and waits for the corresponding response. If the
  response is an error, an appropriate exception is thrown. If no response is
  received before the timeout, the result will be nil."
  [broker
   registry
   {:keys [data id target] :as message}]
  (go-try
    (let [transaction-id (:transaction_id data)
          ;; Used to buffer if response arrives before we start listening
          response-chan (du/expect-pxp-response! registry id transaction-id target)]
      (log/debug (i18n/trs "Sending RPC blocking request to {0} via {1}" target (:uri broker)))
      ;; Waiting on the send channel first means the reply timeout only starts once the frame has
      ;; been written.
      (<? (send-message-async! broker message))
      ;; alts! yields [value port]; first takes the value, which is nil when the timeout wins after
      ;; blocking-response-wait-ms (12 s). An error reply throws through
      ;; handle-error-in-response-to-message!, which does its own cleanup, so the clear below runs
      ;; only for success or timeout.
      (let [response (first (alts! [response-chan (async/timeout blocking-response-wait-ms)]))]
        (when (du/error-response? response)
          (handle-error-in-response-to-message! registry target message response))
        (du/clear-pxp-response! registry id transaction-id target)
        response))))

(defn send-nonblocking-request!
  [broker registry {:keys [data id target] :as message}]
  (go-try
    (let [transaction-id (:transaction_id data)
          ;; Used to buffer if response arrives before we start listening
          response-chan (du/expect-pxp-response! registry id transaction-id target)]
      (log/debug (i18n/trs "Sending RPC nonblocking request to {0} via {1}" target (:uri broker)))
      (<? (send-message-async! broker message))
      ;; Here the wait is for the provisional reply, up to provisional-response-wait-ms (60 s); no
      ;; reply throws send-timeout, which initiate-run! turns into an execution failure. By the
      ;; time a provisional reply lands here, register-provisional-response! has already put a
      ;; fresh channel in place for the final reply.
      (let [response (first (alts! [response-chan (async/timeout provisional-response-wait-ms)]))]
        (when (du/error-response? response)
          (handle-error-in-response-to-message! registry target message response))
        (du/clear-pcp-response! registry id)
        (or response
            (throw+ (errors/send-timeout message)))))))

(defn node-brokers
  "Return a list of maps corresponding to brokers reporting connectivity to a
   given node uri, ordered by the most recently updated. Output looks like
   [{:uri 'pcp://foo.com/server' :ws ws :last-update <timestamp> :send-thread-pool <thread-pool>}]"
  [inventory node-uri]
  ;; Example: broker A saw the node at t1 and broker B at a later t2, giving (B A). The node's
  ;; timestamp is copied to :last-update and the whole :uris map is dropped from each result. An
  ;; empty result becomes nil through seq, which callers test with when-let.
  (->>
   (vals @inventory)
   (filter #(contains? (:uris %) node-uri))
   (map #(dissoc (assoc % :last-update (get-in % [:uris node-uri])) :uris))
   (sort-by :last-update)
   reverse
   seq))

(defn await-nonblocking-response
  "Monitor an outstanding nonblocking request, in case it throws an error. All
   run data comes from status requests, so we don't care about the response."
  [registry
   job-id
   node-uri
   request]
  (go-try
    ;; Looks up the channel registered for this job and node, which after a provisional reply is
    ;; the one register-provisional-response! installed. The wait ends when the final reply arrives
    ;; or after 60 s, which makes it the status polling delay; only an error reply matters, and it
    ;; throws, ending the polling loop.
    (let [response-chan (du/get-pxp-response registry job-id node-uri)
          [response _] (alts!
                        [response-chan
                         (async/timeout non-blocking-response-wait-ms)])]
      (if (du/error-response? response)
        (handle-error-in-response-to-message! registry node-uri request response)))))

(defn query-job-status
  "Send query requests to the target and wait for a response. In the case of a timeout
  waiting for the target to respond: retry the request up to `request-retries`
  number of times. Returns nil if the agent doesn't respond to a series of status requests."
  [broker
   registry
   request
   request-retries]
  (go-try
    ;; With request-retries N this makes up to N+1 attempts of up to 12 s each; for N = 2 the agent
    ;; has about 36 s before nil is returned.
    (loop [retries request-retries]
      (if-let [response (<? (send-blocking-request! broker registry request))]
        response
        (when (pos? retries)
          (recur (dec retries)))))))

(defn wait-for-run-result
  "Wait for a job's completion by polling the status endpoint at intervals
   mediated by availability of a nonblocking response."
  [broker
   registry
   {:keys [target data] :as original-request}
   allowed-pcp-status-timeouts]
  (let [node (du/uri->certname target)
        job-id (:transaction_id data)]
    (go-try
      ;; Each pass first waits on the nonblocking reply, then asks for status; a "running" status
      ;; repeats the cycle and any other status ends it with {:status-result ...}. nil from
      ;; query-job-status means every attempt timed out and becomes an execution failure, which
      ;; maybe-run-result may turn into a retry.
      (loop []
        (<? (await-nonblocking-response registry job-id target original-request))
        (if-let [status-result
                 (<? (query-job-status
                      broker
                      registry
                      ;; A fresh status request is built on every pass.
                      (du/status-request target job-id)
                      allowed-pcp-status-timeouts))]
          (if (= "running" (get-in status-result [:data :results :status]))
            (do
              (log/debug (i18n/trs "The job with id {0} is still running. Waiting {1} seconds before checking again." job-id (/ non-blocking-response-wait-ms 1000)))
              (recur))
            {:status-result status-result})
          (let [msg (i18n/trs "Target {0} didn\u2019t respond to status request for job {1}, attempted {2} times: timed out" node job-id allowed-pcp-status-timeouts)]
            (log/error msg)
            (throw+ (errors/execution-failure node msg))))))))

(defn node-reconnected?
  [inventory node-uri timestamp]
  ;; Only the most recently updated broker is checked: true when its timestamp for the node is
  ;; later than timestamp, nil when no broker reports the node.
  (when-let [brokers (node-brokers inventory node-uri)]
    (after? (:last-update (first brokers)) timestamp)))

(defn updated-brokers?
  "If the list of brokers reporting a connectivity to a node has changed since
   the last timestamp, return the new list."
  [inventory node-uri timestamp]
  ;; Same test as node-reconnected?, but returns the whole newest-first broker list so
  ;; initiate-run! can restart from it.
  (when-let [brokers (node-brokers inventory node-uri)]
    (when (after? (:last-update (first brokers)) timestamp)
      brokers)))

(defn wait-for-reconnection
  "Wait for a node to reconnect to a broker."
  [inventory node-uri timestamp]
  (go-try
    ;; The loop sleeps before each check and stops after the check made with zero retries left, so
    ;; 12 retries at 2000 ms give 13 checks over about 26 s, returning true as soon as a newer
    ;; timestamp appears and false after that.
    (loop [retries node-reconnection-retries]
      (async/<! (async/timeout node-reconnection-graceperiod))
      (or (node-reconnected? inventory node-uri timestamp)
          (if (zero? retries)
            false
            (recur (dec retries)))))))

(defn get-max-message-size
  [ws]
  ;; Reads the limit that set-max-message-size! wrote on the session policy.
  (.getMaxTextMessageSize (.getPolicy (.getSession ws))))

(defn initiate-run!
  "Send a nonblocking request to the most recently connected broker. If we get
   a timeout, throw an execution failure to the run-action caller. If we get an
   execution failure, the broker was unable to send our message to the node, so
   we try the remaining brokers or poll briefly for a reconnection."
  [brokers
   inventory
   registry
   {:keys [target data] :as request}]
  (let [node (du/uri->certname target)
        job-id (:transaction_id data)
        current-message-size (count (.getBytes (json/generate-string request) "UTF-8"))
        max-message-size (get-max-message-size (:ws (first brokers)))]
    (when (> current-message-size max-message-size)
      (throw+ (errors/message-too-large (i18n/trs "Message size of {0} exceeded max-message-size of {1}" current-message-size max-message-size))))
    (go-try
      (loop [[broker & remaining] brokers
             timestamp (:last-update (first brokers))]
        ;; A falsy result means the send failed and another broker should be tried
        (when-not (try+
                    (<? (send-nonblocking-request! broker registry request))
                    (catch [:kind :puppetlabs.orchestrator/message-send-timeout] _
                      (log/debug (i18n/trs "Timed out waiting for provisional response from {0} for job {1}" node job-id))
                      (throw+ (errors/execution-failure node (i18n/trs "Timed out waiting for provisional response from {0} for job {1}" node job-id))))
                    (catch [:kind :puppetlabs.orchestrator/execution-failure] e
                      (log/debug (i18n/trs "Caught execution failure on run initiation on {0} via {1}" target (:uri broker)))
                      (when-not (or remaining
                                    (<? (wait-for-reconnection inventory target timestamp)))
                        (throw+ e))))
          ;; The failed attempt's registration is removed before the next attempt registers its
          ;; own.
          (du/clear-pxp-response! registry (:id request) job-id target)
          ;; A broker list refreshed since the last attempt takes priority and resets the reference
          ;; timestamp; otherwise the next older broker is tried against the same timestamp.
          (if-let [new-brokers (updated-brokers? inventory target timestamp)]
            (do
              (log/debug (i18n/trs "Failed to initiate run on {0} via {1}. Attempting reinitiation via {2}" target (:uri broker) (:uri (first new-brokers))))
              (recur new-brokers (:last-update (first new-brokers))))
            (do
              (log/debug (i18n/trs "Failed to initiate run on {0} via {1}. Attempting reinitiation via {2}" target (:uri broker) (:uri (first remaining))))
              (recur remaining timestamp))))))))

(defn maybe-run-result
  "Handle the lifecycle of a run request to a single prospective client.
   Multiple prospective clients may exist if brokers are falsely reporting
   nodes as connected. Send the initial nonblocking request and wait for the
   provisional response, then monitor the status request interplay until
   something conclusive happens.

   Return a run result if one is obtained, or a logically false value if
   another broker should be tried, either because there are more to iterate through
   or failing that, because the node has reconnected since last check. If there
   are no more brokers to try, throw an exception to the run-action caller."
  [broker
   inventory
   registry
   {:keys [target] :as request}
   will-retry?
   allowed-pcp-status-timeouts]
  (let [node (du/uri->certname target)]
    (go-try
      (try+
       ;; Returns {:status-result ...} on success. will-retry? is the list of untried brokers from
       ;; run-agent, so a failure yields nil, meaning try another broker, while any remain, and
       ;; otherwise only if the node reconnects within the grace period.
       (<? (wait-for-run-result broker registry request allowed-pcp-status-timeouts))
       (catch [:kind :puppetlabs.orchestrator/execution-failure] e
         (when-not (or will-retry?
                       (<? (wait-for-reconnection inventory target (:last-update broker))))
           (throw+ e)))
       (catch [:kind :puppetlabs.orchestrator/broker-disconnection] e
         (when-not (or will-retry?
                       (<? (wait-for-reconnection inventory target (:last-update broker))))
           (throw+
            ;; A lost broker connection is rethrown as an execution failure with the node in
            ;; :details, so callers handle one kind of failure.
            (assoc e :kind :puppetlabs.orchestrator/execution-failure :details {:node node}))))))))

(defn run-agent
  [brokers node-uri job-id module action params inventory registry allowed-pcp-status-timeouts]
  (let [run-request (du/run-request node-uri job-id module action params)
        node (du/uri->certname node-uri)]
    (go-try
      (try+
        (log/debug (i18n/trs "Triggering {0} {1} on {2}" module action node))
        ;; initiate-run! finishes only after a provisional reply; the loop then watches the run
        ;; through each broker in turn, starting again from the same list.
        (<? (initiate-run! brokers inventory registry run-request))
        (loop [[broker & remaining] brokers]
          ;; remaining is passed as will-retry?, so the last broker in the list must yield a
          ;; result, see a reconnection, or throw.
          (if-let [run-result (<? (maybe-run-result broker
                                                    inventory registry run-request remaining
                                                    allowed-pcp-status-timeouts))]
            run-result
            (let [connected-brokers (node-brokers inventory node-uri)]
              (log/debug (i18n/trs "Lost connection with {0} via {1} during job {2}." node-uri (:uri broker) job-id))
              ;; With no broker reporting the node, the job fails. If the newest report is later
              ;; than the broker just tried, the node has moved and the search restarts from the
              ;; current list; otherwise it continues with the untried brokers. Example: A saw the
              ;; node at t1 and B now reports it at t2 > t1, so B is tried next.
              (cond
                (not (seq connected-brokers))
                (throw+ (errors/execution-failure node (i18n/tru "Could not determine the result of the {0} {1}" module action)))

                (after? (:last-update (first connected-brokers)) (:last-update broker))
                (do
                  (log/debug (i18n/trs "Attempting reconnection with {0} via {1} during job {2}" node-uri (:uri (first connected-brokers)) job-id))
                  (recur connected-brokers))

                :else
                (do
                  (log/debug (i18n/trs "Attempting reconnection with {0} via {1} during job {2}" node-uri (:uri (first remaining)) job-id))
                  (recur remaining))))))
        ;; agent-rpc-error is rethrown as an execution failure built from the node and message it
        ;; carries.
        (catch [:kind :puppetlabs.orchestrator/agent-rpc-error] e
          (throw+ (errors/execution-failure (:node (:details e)) (:msg e))))
        (finally
          ;; The finally clause drops the job's registration whether the run succeeded, failed or
          ;; threw.
          (du/clear-pxp-response! registry (:id run-request) job-id (:target run-request)))))))

;; Base flags included in every run; options only append to this vector.
(def ^:const ^:private puppet-flags-const
  ["--no-daemonize"
   "--onetime"
   "--verbose"
   "--show_diff"
   "--no-splay"])

(defn puppet-run-flags
  "Return a seq of the flags that we should use to run the Puppet agent in the
  given environment. If the following options are specified, include the
  corresponding flags:
  noop
  no_noop
  debug
  trace
  evaltrace
  filetimeout
  http_connect_timeout
  http_keepalive_timeout
  http_read_timeout
  ordering
  skip_tags
  tags
  use_cached_catalog
  usecacheonfailure"
  [options]
  ;; cond-> threads the vector through every matching clause and conj appends, so flags keep this
  ;; order. Example: {:noop true :tags "web"} gives the five base flags, then "--noop", "--tags"
  ;; "web", "--no-use_cached_catalog", "--no-usecacheonfailure". Valued options use some?, so false
  ;; or 0 still emit the flag with that value, while switch options need a truthy value.
  (cond-> puppet-flags-const
    ;; The environment is pinned, with strict mode, only when enforce_environment is truthy;
    ;; :environment alone adds nothing.
    (:enforce_environment options) (conj "--environment" (:environment options) "--strict_environment_mode")
    (:noop options) (conj "--noop")
    (:no_noop options) (conj "--no-noop")
    (:debug options) (conj "--debug")
    (:trace options) (conj "--trace")
    (:evaltrace options) (conj "--evaltrace")
    (some? (:filetimeout options)) (conj "--filetimeout" (:filetimeout options))
    (some? (:http_connect_timeout options)) (conj "--http_connect_timeout" (:http_connect_timeout options))
    (some? (:http_keepalive_timeout options)) (conj "--http_keepalive_timeout" (:http_keepalive_timeout options))
    (some? (:http_read_timeout options)) (conj "--http_read_timeout" (:http_read_timeout options))
    (some? (:ordering options)) (conj "--ordering" (:ordering options))
    (some? (:skip_tags options)) (conj "--skip_tags" (:skip_tags options))
    (some? (:tags options)) (conj "--tags" (:tags options))
    (:use_cached_catalog options) (conj "--use_cached_catalog")
    (:usecacheonfailure options) (conj "--usecacheonfailure")
    ;; Each caching setting is always emitted in one form or the other, so every run states both
    ;; explicitly.
    (not (:use_cached_catalog options)) (conj "--no-use_cached_catalog")
    (not (:usecacheonfailure options)) (conj "--no-usecacheonfailure")))

(defn process-run-result
  "Handles the result of a run triggered by pxp-puppet. If the result has JSON
   stdout with a valid transaction uuid, the state, metrics and transaction uuid are
   returned. Otherwise, if there is an error message in the result, an exception is
   thrown with that error message. If there's no transaction uuid or error message,
   we throw a generic error indicating our confusion."
  [node-uri result job-id]
  (let [node (du/uri->certname node-uri)
        {:keys [error transaction_uuid status metrics]} (du/run-result->stdout result)]
    (try
      ;; UUID/fromString throws on a nil or malformed transaction_uuid, which is what sends a run
      ;; without a valid transaction to the error branch.
      (let [transaction-uuid (UUID/fromString transaction_uuid)]
        (log/debug (i18n/trs "Transaction {0} of job {1} completed with status ''{2}''" transaction_uuid job-id status))
        {:transaction-uuid transaction-uuid
         :status status
         :metrics metrics})
      (catch Exception e
        ;; The message prefers the timeout result type, then the agent's own error text, then a
        ;; generic message; all end as an execution failure for the node.
        (let [message (cond
                        (= (:type result) :puppetlabs.pxp.puppet/timeout-error)
                        (i18n/tru "Timed out waiting for status update from the agent")

                        error
                        error

                        :else
                        (i18n/tru "Could not determine the result of the Puppet run"))]
          (log/debug (i18n/trs "Error deploying {0}: {1}" node message))
          (throw+ (errors/execution-failure node message)))))))

(s/defn deploy-node
  "Triggers the pxp-module-puppet/run action on the given node, passing flags
  based on the supplied options."
  [dispatcher :- (s/protocol OrchestratorDispatch)
   node :- sc/hostname-regexp
   job-id :- sc/PosInt
   options :- s/Any]
  (go-try
    (let [flags (puppet-run-flags options)
          node-uri (du/node->uri node)
          result (<?
                  ;; job-id is passed to run-action as the job id and, as a string, in the :job
                  ;; parameter the puppet module receives.
                  (run-action dispatcher node
                              job-id "pxp-module-puppet" "run"
                              {:env []
                               :flags flags
                               :job (str job-id)}))]
      (process-run-result node-uri result job-id))))

(defn run-puppet-on-node*
  [dispatch node job-id options internal-node-kill-fn timeout]
  ;; kill-fn only logs and delegates to the caller's internal-node-kill-fn;
  ;; await-channel-with-timeout decides whether to call it.
  (let [kill-fn (fn []
                  (log/error
                   (i18n/trs "Deploy execution hit specified timeout of {0} seconds on {1}. Killing node execution."
                             timeout node))
                  (internal-node-kill-fn node))
        event-chan (async/chan)
        c (go-try
            ;; event-chan is unbuffered, so this put parks until the consumer takes the :running
            ;; event, and deployment does not start before then. The go block's final value, the
            ;; deploy result, is what pipe forwards next, and pipe closes event-chan once c closes.
            (async/>! event-chan {:event-type :running})
            (async/<! (bolt-utils/await-channel-with-timeout
                       (deploy-node dispatch node job-id options)
                       kill-fn
                       timeout)))]
    (async/pipe c event-chan)
    event-chan))

;; Wraps an OrchestratorDispatch so Puppet runs over PCP fit the PuppetRunDispatch protocol; every
;; node is reported as using the "pcp" transport.
(deftype PCPPuppetRunDispatch [dispatch]
  PuppetRunDispatch
  (get-transport-for-node
    [_ _node]
    "pcp")

  (run-puppet-on-node
    [_ node  job-id options internal-node-kill-fn timeout]
    (run-puppet-on-node* dispatch
                         node
                         job-id
                         options
                         internal-node-kill-fn
                         timeout)))
