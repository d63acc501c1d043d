;; Stand-in for a PCP broker and the pxp-agents behind it (neither is served here). It connects to
;; the dispatch service's websocket with a client certificate, answers the inventory request, sends
;; inventory updates, and hands rpc requests to in-process agents. Puppet is not rebuilt: the
;; pxp-module-puppet/run result is computed from the request's flags.
(ns puppetlabs.pcp.broker-stub
  (:require [cheshire.core :as json]
            [clojure.string :as str]
            [puppetlabs.kitchensink.core :as ks]
            [puppetlabs.ssl-utils.core :as ssl-utils])
  (:import (java.net URI)
           (java.net.http HttpClient WebSocket WebSocket$Listener)
           (java.util UUID)))

(defn- agent-uri [node] (str "pcp://" node "/agent"))

(defn send!
  [{:keys [ws]} message]
  (locking ws
    (.join (.sendText ^WebSocket @ws (json/generate-string (assoc message :id (str (UUID/randomUUID)))) true))))

(defn- reply
  [broker {:keys [id target data]} message-type reply-data]
  (send! broker {:message_type (str "http://puppetlabs.com/" message-type) :in_reply_to id
                 :sender target :data (assoc reply-data :transaction_id (:transaction_id data))}))

(defn- puppet-run
  [{:keys [flags]}]
  {:status "success" :exitcode 0
   :stdout (json/generate-string {:transaction_uuid (str (UUID/randomUUID))
                                  :status (if (some #{"--noop"} flags) "unchanged" "changed")
                                  :metrics {:flags (count flags)}})})

(defn- run-action!
  [{:keys [jobs action-ms] :as broker} {:keys [data] :as request}]
  ;; In this stub only pxp-module-puppet run is carried out and every other module gets
  ;; rpc_error_message, unlike a pxp-agent, which runs any module installed on it.
  (if-not (= ["pxp-module-puppet" "run"] [(:module data) (:action data)])
    (reply broker request "rpc_error_message"
           {:description (str "Unknown action " (:module data) " " (:action data))})
    (do (swap! jobs assoc (:transaction_id data) {:status "running"})
        (reply broker request "rpc_provisional_response" {})
        (Thread/sleep action-ms)
        (let [result (puppet-run (:params data))]
          (swap! jobs assoc (:transaction_id data) result)
          (reply broker request "rpc_non_blocking_response" {:results result})))))

(defn- handle!
  [{:keys [agents jobs] :as broker} {:keys [id message_type target data] :as message}]
  (cond
    (= message_type "http://puppetlabs.com/inventory_request")
    ;; In this stub the inventory response also lists the :unreachable nodes, unlike a PCP broker,
    ;; which reports only clients that are connected.
    (send! broker {:message_type "http://puppetlabs.com/inventory_response" :in_reply_to id
                   :data {:uris (map agent-uri (concat @agents (:unreachable broker)))}})

    (not (contains? (set (map agent-uri @agents)) target))
    (send! broker {:message_type "http://puppetlabs.com/error_message" :in_reply_to id
                   :data (str "Not connected: " target)})

    (= message_type "http://puppetlabs.com/rpc_non_blocking_request")
    (run-action! broker message)

    :else
    (if-let [job (get @jobs (get-in data [:params :transaction_id]))]
      (reply broker message "rpc_blocking_response" {:results job})
      (reply broker message "rpc_error_message" {:description "Unknown job"}))))

;; In this stub updates are sent whether or not the inventory request subscribed, unlike a PCP
;; broker, which sends them only to subscribers.
(defn- inventory-update!
  [broker node change]
  (send! broker {:message_type "http://puppetlabs.com/inventory_update"
                 :data {:changes [{:client (agent-uri node) :change change}]}}))

(defn add-agent! [broker node] (swap! (:agents broker) conj node) (inventory-update! broker node 1))
(defn remove-agent! [broker node] (swap! (:agents broker) disj node) (inventory-update! broker node -1))

(defn connect!
  "Connects to url as a broker; returns the broker, whose :closed promise gets [code reason]."
  [{:keys [url cert key ca nodes unreachable action-ms]}]
  (let [broker {:ws (atom nil) :agents (atom (set nodes)) :unreachable unreachable :jobs (atom {})
                :action-ms action-ms :closed (promise)}
        text (StringBuilder.)
        listener (reify WebSocket$Listener
                   (onOpen [_ ws] (reset! (:ws broker) ws) (.request ws 1))
                   (onText [_ ws data last?]
                     (.append text data)
                     (when last?
                       (let [message (json/parse-string (str text) true)]
                         (.setLength text 0)
                         (future (handle! broker message))))
                     (.request ws 1)
                     nil)
                   (onClose [_ _ code reason] (deliver (:closed broker) [code reason]) nil)
                   (onError [_ _ e] (deliver (:closed broker) [nil (str e)])))
        client (-> (HttpClient/newBuilder) (.sslContext (ssl-utils/pems->ssl-context cert key ca)) .build)]
    (.join (.buildAsync (.newWebSocketBuilder client) (URI. url) listener))
    broker))

(defn -main
  "Connects as a broker for the agents named; reads `connect NODE` and `disconnect NODE` lines."
  [& args]
  (let [[options nodes] (ks/cli! args [[nil "--url URL" "Service websocket" :default "wss://127.0.0.1:8143/pcp-dispatch"]
                                       [nil "--cert FILE" "Broker certificate" :default "dev/certs/broker1.pem"]
                                       [nil "--key FILE" "Broker private key" :default "dev/certs/broker1.key"]
                                       [nil "--ca FILE" "CA certificate" :default "dev/certs/ca.pem"]
                                       [nil "--action-ms MS" "How long each action runs" :default 2000
                                        :parse-fn #(Long/parseLong %)]
                                       [nil "--unreachable NODE" "A node reported but not reachable"
                                        :default [] :assoc-fn (fn [m k v] (update m k conj v))]])
        broker (connect! (assoc options :nodes nodes))]
    (doseq [[command node] (map #(str/split % #"\s+") (line-seq (java.io.BufferedReader. *in*)))]
      (case command "connect" (add-agent! broker node) "disconnect" (remove-agent! broker node) nil))
    (println "closed" @(:closed broker))))
