;; Builds PCP messages and URIs, and keeps the registry that routes replies to waiting channels. A
;; caller registers a one-slot channel with an expect function before sending, the reply handler
;; finds it with a get function, and the caller clears the entry afterwards. PXP keys are turned
;; into strings, so job 7 and "7" name the same waiter.
(ns puppetlabs.orchestrator.pcp-dispatch.dispatch-utils
  "PCP URIs and messages, and the registry of channels that wait on replies. The registry is an
  atom {:pcp {message-id chan} :pxp {[transaction-id sender-uri] chan}}."
  (:require [cheshire.core :as json]
            [clojure.core.async :as async]
            [puppetlabs.experimental.websockets.client :as wsc]
            [puppetlabs.ssl-utils.core :as ssl-utils])
  (:import (java.util UUID)))

(defn ws->common-name
  [ws]
  (some-> (first (wsc/peer-certs ws)) ssl-utils/get-cn-from-x509-certificate))

(defn ws->uri
  [ws]
  (str "pcp://" (ws->common-name ws) "/server"))

(defn uri->certname
  [uri]
  (second (re-matches #"pcp://([^/]*)/.*" uri)))

(defn node->uri
  [node]
  (str "pcp://" node "/agent"))

(defn connection-allowed?
  "Hands auth-check a ring request of the websocket connection; returns its result, {:authorized ...}."
  [ws auth-check]
  ;; Only the path, the remote address and the client certificate come from the connection; the
  ;; method is fixed at GET and the headers are empty.
  (auth-check {:uri (.getPath (.getRequestURI (.getUpgradeRequest (.getSession ws))))
               :request-method :get
               :remote-addr (str (.getHostString (wsc/remote-addr ws)))
               :headers {}
               :ssl-client-cert (first (wsc/peer-certs ws))}))

(defn- message
  [message-type target data]
  {:id (str (UUID/randomUUID)) :message_type message-type :target target :data data})

(defn inventory-request
  [query]
  (message "http://puppetlabs.com/inventory_request" "pcp:///server" {:query [query] :subscribe true}))

(defn status-request
  "pxp-agent's status/query of the job job-id, as a blocking request of its own transaction."
  [target job-id]
  ;; Carries two transaction ids: a new one for this query, and in params the queried job's id as a
  ;; string.
  (message "http://puppetlabs.com/rpc_blocking_request" target
           {:transaction_id (str (UUID/randomUUID)) :module "status" :action "query"
            :params {:transaction_id (str job-id)}}))

(defn run-request
  [target job-id module action params]
  (message "http://puppetlabs.com/rpc_non_blocking_request" target
           {:transaction_id (str job-id) :module module :action action :params params}))

(defn error-response?
  [response]
  (contains? #{"http://puppetlabs.com/error_message" "http://puppetlabs.com/rpc_error_message"}
             (:message_type response)))

(defn run-result->stdout
  [result]
  ;; stdout arrives as a JSON string and is parsed with keyword keys; a result without stdout gives
  ;; nil.
  (some-> (get-in result [:status-result :data :results :stdout]) (json/parse-string true)))

(defn- pxp-key
  [transaction-id sender]
  [:pxp [(str transaction-id) (str sender)]])

(defn expect-pcp-response!
  [registry id]
  (let [chan (async/chan 1)]
    (swap! registry assoc-in [:pcp id] chan)
    chan))

(defn get-pcp-response
  [registry id]
  (get-in @registry [:pcp id]))

(defn wait-on-pcp-response
  "Blocks for the reply to message id, up to timeout-ms; nil when none came."
  [registry id timeout-ms]
  ;; alts!! returns [value port], and first keeps the value, which is nil both on timeout and when
  ;; the channel was closed.
  (first (async/alts!! [(get-pcp-response registry id) (async/timeout timeout-ms)])))

(defn clear-pcp-response!
  [registry id]
  (swap! registry update :pcp dissoc id))

(defn expect-pxp-response!
  "With a message id, one channel waits for the broker's reply to that message and the agent's
  replies in the transaction; without, a fresh channel waits for the transaction's final reply."
  ([registry transaction-id sender]
   (let [chan (async/chan 1)]
     (swap! registry assoc-in (pxp-key transaction-id sender) chan)
     chan))
  ([registry id transaction-id sender]
   ;; One channel is stored under both the message id and the transaction key, so the broker's
   ;; error reply and the agent's replies reach the same waiter.
   (let [chan (expect-pxp-response! registry transaction-id sender)]
     (swap! registry assoc-in [:pcp id] chan)
     chan)))

(defn get-pxp-response
  [registry transaction-id sender]
  (get-in @registry (pxp-key transaction-id sender)))

(defn clear-pxp-response!
  [registry id transaction-id sender]
  ;; Both keys are removed in one swap, so no reader sees only one of them gone.
  (swap! registry #(-> %
                       (update :pcp dissoc id)
                       (update :pxp dissoc (second (pxp-key transaction-id sender))))))
