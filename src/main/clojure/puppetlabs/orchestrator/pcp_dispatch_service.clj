;; init builds the shared state once: the inventory and registry atoms, the metrics and a fixed
;; send pool. It hands the same instances to every websocket handler and to the PCPDispatch, so
;; replies and inventory updates arriving on any broker connection are visible to run-action. The
;; context keeps them for stop, which shuts the pool down, and for run-puppet!, which reads the
;; inventory and the dispatch from it.
(ns puppetlabs.orchestrator.pcp-dispatch-service
  "The start: a trapperkeeper service that registers pcp-dispatch's websocket handlers for the
  brokers and creates the OrchestratorDispatch that runs actions through them, and a -main that
  runs Puppet on the nodes named on its command line."
  (:require [clojure.core.async :as async]
            [clojure.tools.logging :as log]
            [puppetlabs.i18n.core :as i18n]
            [puppetlabs.kitchensink.core :as ks]
            [puppetlabs.orchestrator.async :refer [go-try]]
            [puppetlabs.orchestrator.errors :as errors]
            [puppetlabs.orchestrator.pcp-dispatch :as pd]
            [puppetlabs.orchestrator.pcp-dispatch.dispatch-utils :as du]
            [puppetlabs.orchestrator.pcp-dispatch.protocol :refer [OrchestratorDispatch]]
            [puppetlabs.orchestrator.puppet-run-dispatch :as prd]
            [puppetlabs.trapperkeeper.app :as tka]
            [puppetlabs.trapperkeeper.core :as tk]
            [puppetlabs.trapperkeeper.services :refer [service-context]]
            [slingshot.slingshot :refer [throw+]])
  (:import (com.codahale.metrics Histogram Meter UniformReservoir)
           (java.util.concurrent Executors)))

;; Keeps no state of its own: on each call it looks the node up in the shared inventory and passes
;; both atoms on to pd/run-agent.
(deftype PCPDispatch [inventory registry allowed-pcp-status-timeouts]
  OrchestratorDispatch
  (run-action [_ node job-id module action params]
    (let [node-uri (du/node->uri node)]
      (if-let [brokers (pd/node-brokers inventory node-uri)]
        (pd/run-agent brokers node-uri job-id module action params inventory registry
                      allowed-pcp-status-timeouts)
        ;; throw+ wraps the error map in an exception, and go-try puts that exception on the
        ;; returned channel. A node that no broker reports therefore fails like any other run, and
        ;; try+ recovers the map from it.
        (go-try (throw+ (errors/execution-failure
                         node (i18n/tru "No broker reports a connection to {0}" node))))))))

;; An empty protocol; it only names the service so that others can look it up as
;; :PCPDispatchService.
(defprotocol PCPDispatchService)

(tk/defservice pcp-dispatch-service
  PCPDispatchService
  [[:ConfigService get-in-config]
   [:WebserverService add-websocket-handler]
   [:AuthorizationService authorization-check]]
  (init [_ context]
    (let [{:keys [websocket-path max-message-size idle-timeout allowed-pcp-status-timeouts
                  send-threads]} (get-in-config [:pcp-dispatch])
          metrics (assoc (zipmap [:broker-connect-meter :broker-close-meter :error-meter
                                  :message-meter :agent-connect-meter :agent-disconnect-meter]
                                 ;; repeatedly supplies a fresh Meter for each of the six keys;
                                 ;; zipmap stops at the shorter sequence.
                                 (repeatedly #(Meter.)))
                         :inventory-updates (Histogram. (UniformReservoir.)))
          inventory (atom {})
          registry (atom {})
          send-thread-pool (Executors/newFixedThreadPool send-threads)
          dispatch (PCPDispatch. inventory registry allowed-pcp-status-timeouts)]
      (add-websocket-handler
       {:on-connect (pd/on-connect! metrics inventory registry send-thread-pool authorization-check
                                    max-message-size idle-timeout)
        :on-text (pd/on-message! metrics registry inventory)
        :on-close (pd/on-close! metrics inventory)
        :on-error (pd/on-error! metrics)}
       websocket-path)
      (assoc context :inventory inventory :registry registry :send-thread-pool send-thread-pool
                     :puppet-run-dispatch (pd/->PCPPuppetRunDispatch dispatch))))
  (stop [_ context]
    ;; Only the pool is shut down; shutdown lets queued sends finish but accepts no new ones.
    (.shutdown (:send-thread-pool context))
    context))

(defn printable
  [event]
  ;; An exception thrown by slingshot prints as its data map; any other Throwable prints as its
  ;; string.
  (if (instance? Throwable event) (or (ex-data event) (str event)) event))

(defn run-puppet!
  "Waits until a broker reports node, runs Puppet on it and prints each event that comes back."
  [app node job-id options timeout]
  (let [{:keys [inventory puppet-run-dispatch]}
        (service-context (tka/get-service app :PCPDispatchService))]
    ;; Polls every 500 ms with no limit, so a node that is never reported keeps this thread
    ;; waiting.
    (while (not (pd/node-brokers inventory (du/node->uri node)))
      (Thread/sleep 500))
    (let [events (prd/run-puppet-on-node puppet-run-dispatch node job-id options
                                         #(log/warn (i18n/trs "Asked to kill the run on {0}" %))
                                         timeout)]
      (loop []
        ;; when-some stops at nil, which arrives once the event channel closes.
        (when-some [event (async/<!! events)]
          (println node (pr-str (printable event)))
          (recur))))))

(defn -main
  "Starts the service; given node names, runs Puppet on each once a broker reports it."
  [& args]
  (let [[{:keys [timeout] :as options} nodes]
        (ks/cli! args [["-c" "--config FILE" "Service config"]
                       ["-b" "--bootstrap-config FILE" "Trapperkeeper bootstrap config"]
                       [nil "--noop" "Run Puppet in noop mode"]
                       [nil "--tags TAGS" "Run only resources with these tags"]
                       [nil "--timeout SECONDS" "Seconds a run may take" :default 600
                        :parse-fn #(Long/parseLong %)]]
                 [:config])
        app (tk/boot-with-cli-data (select-keys options [:config :bootstrap-config]))]
    ;; Job ids start at 1 and are assigned one per node, in command-line order.
    (doseq [[job-id node] (map-indexed vector nodes)]
      ;; Each run goes on its own future, so all nodes run at once while run-app blocks the main
      ;; thread.
      (future (run-puppet! app node (inc job-id) (select-keys options [:noop :tags]) timeout)))
    (tk/run-app app)))
