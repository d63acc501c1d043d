;; Boots the real service once from the shipped configs and runs every test against its context,
;; with brokers from puppetlabs.pcp.broker-stub connecting over TLS. Each with-broker block waits
;; for the broker's inventory response before its body runs and closes the socket afterwards. The
;; service and its atoms are shared, so each test uses its own job ids and reads state through
;; eventually polls.
(ns puppetlabs.orchestrator.pcp-dispatch-service-test
  "Each job through the service started as the README starts it, with the broker stand-in."
  (:require [clojure.core.async :as async]
            [clojure.test :refer [deftest is testing use-fixtures]]
            [puppetlabs.orchestrator.async :refer [throw-if-error]]
            [puppetlabs.orchestrator.pcp-dispatch :as pd]
            [puppetlabs.orchestrator.pcp-dispatch-service]
            [puppetlabs.orchestrator.pcp-dispatch.dispatch-utils :as du]
            [puppetlabs.orchestrator.pcp-dispatch.protocol :refer [run-action]]
            [puppetlabs.orchestrator.puppet-run-dispatch :refer [run-puppet-on-node]]
            [puppetlabs.pcp.broker-stub :as stub]
            [puppetlabs.trapperkeeper.app :as tka]
            [puppetlabs.trapperkeeper.core :as tk]
            [puppetlabs.trapperkeeper.services :refer [service-context]]
            [slingshot.slingshot :refer [try+]])
  (:import (java.net.http WebSocket)))

;; The fixture binds this to the service context, which holds :inventory, :registry and
;; :puppet-run-dispatch.
(def ^:dynamic *context* nil)

(use-fixtures :once
  (fn [tests]
    (let [app (tk/boot-with-cli-data {:config "src/main/resources/pcp-dispatch.conf"
                                      :bootstrap-config "src/main/resources/bootstrap.cfg"})]
      (try (binding [*context* (service-context (tka/get-service app :PCPDispatchService))]
             (tests))
           (finally (tka/stop app))))))

(defn- eventually
  [f]
  (loop [tries 100]
    ;; Makes up to 101 tries, 100 ms apart, which is about ten seconds; it returns the first truthy
    ;; result of f, or nil.
    (or (f) (when (pos? tries) (Thread/sleep 100) (recur (dec tries))))))

(defn- connect!
  [certname nodes & {:as options}]
  ;; The defaults point at the service's port and at dev certificates named after the certname;
  ;; options such as :action-ms or :unreachable override them.
  (stub/connect! (merge {:url "wss://127.0.0.1:8143/pcp-dispatch" :cert (str "dev/certs/" certname ".pem")
                         :key (str "dev/certs/" certname ".key") :ca "dev/certs/ca.pem"
                         :nodes nodes :action-ms 300}
                        options)))

(defn- reported
  "The broker's node URIs in the inventory, once it has answered the inventory request."
  [certname]
  ;; not-empty turns an empty :uris map into nil, so eventually keeps waiting; the result is the
  ;; set of agent URIs.
  (eventually #(some-> (get-in @(:inventory *context*) [(str "pcp://" certname "/server") :uris])
                       not-empty keys set)))

(defmacro with-broker
  [[name certname nodes & options] & body]
  `(let [~name (connect! ~certname ~nodes ~@options)]
     ;; The body starts only after reported sees the broker's URIs, or after its retries give up.
     (try (reported ~certname) ~@body
          ;; The future returned by sendClose is not joined, so the service may see the close after
          ;; the body has ended.
          (finally (.sendClose ^WebSocket @(:ws ~name) WebSocket/NORMAL_CLOSURE "")))))

(defn- take-result
  [chan]
  ;; A Throwable taken from the channel is rethrown, and try+ turns a slingshot map back into a
  ;; returned value; a normal result comes back unchanged.
  (try+ (throw-if-error (async/<!! chan)) (catch map? e e)))

(defn- failure
  [chan]
  ((juxt :kind (comp :node :details)) (take-result chan)))

;; Reads the dispatch field of the puppet-run dispatch in the context, which is the PCPDispatch
;; that init passed to it.
(defn- dispatch [] (.-dispatch (:puppet-run-dispatch *context*)))

(deftest refused-broker-is-closed-test
  (let [broker (connect! "intruder" ["node1"])]
    ;; The intruder certificate is expected to fail the authorization check, which closes the
    ;; socket with 4002 and leaves no inventory entry.
    (is (= 4002 (first (deref (:closed broker) 5000 nil))))
    (is (nil? (get @(:inventory *context*) "pcp://intruder/server")))))

(deftest inventory-test
  (with-broker [broker "broker1" ["node1" "node2"]]
    (testing "a broker connects and the inventory fills"
      (is (= #{"pcp://node1/agent" "pcp://node2/agent"} (reported "broker1"))))
    (testing "an inventory update adds and removes an agent"
      (stub/add-agent! broker "node3")
      (stub/remove-agent! broker "node1")
      (is (eventually #(= #{"pcp://node2/agent" "pcp://node3/agent"} (reported "broker1")))))
    (testing "a broker's close drops its nodes"
      (.join (.sendClose ^WebSocket @(:ws broker) WebSocket/NORMAL_CLOSURE ""))
      (is (eventually #(nil? (pd/node-brokers (:inventory *context*) "pcp://node2/agent")))))))

(deftest reply-routing-test
  (with-broker [_ "broker1" ["node1"]]
    (let [{:keys [inventory registry]} *context*
          request (du/inventory-request "pcp://*/agent")]
      (du/expect-pcp-response! registry (:id request))
      (pd/send-message! (get @inventory "pcp://broker1/server") request)
      (is (= {:uris ["pcp://node1/agent"]}
             (:data (du/wait-on-pcp-response registry (:id request) 5000)))))))

(deftest run-action-test
  (with-broker [_ "broker1" ["node1"]]
    (is (= "changed" (:status (du/run-result->stdout
                               (take-result (run-action (dispatch) "node1" 11 "pxp-module-puppet" "run"
                                                        {:flags ["--onetime"]}))))))
    (is (= [:puppetlabs.orchestrator/execution-failure "node1"]
           ;; The test broker runs only pxp-module-puppet run, so any other module comes back as an
           ;; execution failure naming the node.
           (failure (run-action (dispatch) "node1" 12 "pxp-module-task" "run" {}))))))

(deftest run-puppet-on-node-test
  (with-broker [_ "broker1" ["node1"]]
    (let [killed (promise)
          run (fn [job-id options timeout]
                (async/into [] (run-puppet-on-node (:puppet-run-dispatch *context*) "node1" job-id
                                                   options #(deliver killed %) timeout)))]
      (let [[running result] (async/<!! (run 21 {} 30))]
        (is (= {:event-type :running} running))
        (is (uuid? (:transaction-uuid result)))
        (is (= "changed" (:status result))))
      (is (= "unchanged" (:status (second (async/<!! (run 22 {:noop true} 30))))))
      (testing "a run longer than its timeout calls the kill function"
        ;; node-brokers lists the newest broker first, so the run should go to broker2. Its actions
        ;; take 4000 ms against a 1-second timeout.
        (with-broker [_ "broker2" ["node1"] :action-ms 4000]
          (async/<!! (run 23 {} 1))
          (is (= "node1" (deref killed 1000 nil))))))))

(deftest run-errors-test
  (testing "a node no broker reports"
    (is (= [:puppetlabs.orchestrator/execution-failure "ghost"]
           (failure (run-action (dispatch) "ghost" 31 "pxp-module-puppet" "run" {})))))
  (with-broker [_ "broker1" ["node1"]]
    (testing "a request above max-message-size"
      (is (= :puppetlabs.orchestrator/message-too-large
             (:kind (take-result (run-action (dispatch) "node1" 32 "pxp-module-puppet" "run"
                                             {:flags [(apply str (repeat 70000 "x"))]}))))))
    (testing "a broker that reports a node it cannot reach fails over to the next"
      ;; After the failed status query, the next broker's poll waits a whole polling interval.
      (with-redefs [pd/non-blocking-response-wait-ms 500]
        ;; broker2 is listed first for node1 (the next line checks this) yet rejects messages to
        ;; it, so the run succeeds only by failing over to broker1.
        (with-broker [_ "broker2" ["node2"] :unreachable ["node1"]]
          (is (= "pcp://broker2/server" (:uri (first (pd/node-brokers (:inventory *context*)
                                                                      "pcp://node1/agent")))))
          (is (= "changed" (:status (du/run-result->stdout
                                     (take-result (run-action (dispatch) "node1" 33 "pxp-module-puppet"
                                                              "run" {})))))))))))
