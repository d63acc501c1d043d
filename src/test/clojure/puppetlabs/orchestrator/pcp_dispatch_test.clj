;; Unit tests of the dispatcher's steps, called directly without a server: building Puppet flags,
;; reading a run's status result, routing replies through a registry atom, applying inventory
;; updates and ordering brokers. Each test builds its own inventory and registry atoms, and
;; with-redefs replaces single steps to force a broker close in the middle of an update.
(ns puppetlabs.orchestrator.pcp-dispatch-test
  (:require [cheshire.core :as json]
            [clj-time.core :as t]
            [clojure.core.async :as async]
            [clojure.test :refer [deftest is testing]]
            [puppetlabs.orchestrator.pcp-dispatch :as pd]
            [puppetlabs.orchestrator.pcp-dispatch.dispatch-utils :as du]
            [slingshot.slingshot :refer [try+]])
  (:import (com.codahale.metrics Histogram Meter UniformReservoir)))

(deftest puppet-run-flags-test
  ;; Five fixed flags lead. A true option becomes --name, :enforce_environment adds
  ;; --strict_environment_mode, and --no-use_cached_catalog appears although use_cached_catalog was
  ;; not given.
  (is (= ["--no-daemonize" "--onetime" "--verbose" "--show_diff" "--no-splay"
          "--environment" "production" "--strict_environment_mode" "--noop" "--tags" "web"
          "--usecacheonfailure" "--no-use_cached_catalog"]
         (pd/puppet-run-flags {:environment "production" :enforce_environment true
                               :noop true :tags "web" :usecacheonfailure true})))
  (testing "environment without enforce_environment adds nothing, valued options keep false"
    (is (= ["--filetimeout" 0 "--no-use_cached_catalog" "--no-usecacheonfailure"]
           ;; drop 5 skips the fixed leading flags; :filetimeout 0 stays as two items, and the
           ;; absent usecacheonfailure becomes --no-usecacheonfailure.
           (drop 5 (pd/puppet-run-flags {:environment "dev" :filetimeout 0}))))))

;; Builds the reply shape that process-run-result reads, with stdout as a JSON string under
;; [:status-result :data :results].
(defn- status-result
  [stdout]
  {:status-result {:data {:results {:status "success" :stdout (json/generate-string stdout)}}}})

(defn- failure-message
  [result]
  ;; Returns the [msg node] of the execution-failure thrown; node is the URI's certname, here
  ;; node1.
  (try+ (pd/process-run-result "pcp://node1/agent" result 1)
        (catch [:kind :puppetlabs.orchestrator/execution-failure] {:keys [msg details]}
          [msg (:node details)])))

(deftest process-run-result-test
  (let [uuid (str (java.util.UUID/randomUUID))]
    ;; The transaction_uuid string comes back parsed as a java.util.UUID, with status and metrics
    ;; passed through.
    (is (= {:transaction-uuid (java.util.UUID/fromString uuid) :status "changed" :metrics {:a 1}}
           (pd/process-run-result "pcp://node1/agent"
                                  (status-result {:transaction_uuid uuid :status "changed" :metrics {:a 1}})
                                  1))))
  (testing "without a transaction uuid, the timeout type, then the agent's error, then a generic message"
    (is (= ["Timed out waiting for status update from the agent" "node1"]
           ;; A :type of timeout-error wins over the agent's own error text.
           (failure-message (assoc (status-result {:error "boom"}) :type :puppetlabs.pxp.puppet/timeout-error))))
    (is (= ["boom" "node1"] (failure-message (status-result {:error "boom"}))))
    (is (= ["Could not determine the result of the Puppet run" "node1"]
           ;; A malformed uuid does not parse and no error text is given, so the generic message is
           ;; used.
           (failure-message (status-result {:transaction_uuid "not-a-uuid"}))))))

(deftest register-response-test
  (let [registry (atom {})
        request (du/run-request "pcp://node1/agent" 7 "echo" "run" {})
        chan (du/expect-pxp-response! registry (:id request) "7" "pcp://node1/agent")
        reply {:message_type "http://puppetlabs.com/rpc_provisional_response"
               :sender "pcp://node1/agent" :data {:transaction_id "7"}}]
    ;; The provisional reply reaches the channel registered under both the message id and the
    ;; transaction key.
    (pd/register-response! registry nil reply)
    (is (= reply (async/poll! chan)))
    (testing "a provisional reply puts a fresh channel in place for the final reply"
      (let [final (assoc reply :message_type "http://puppetlabs.com/rpc_non_blocking_response"
                               :data {:transaction_id "7" :results {}})]
        (pd/register-response! registry nil final)
        ;; The first channel stays empty, because the final reply went only to the replacement
        ;; found by transaction key.
        (is (nil? (async/poll! chan)))
        (is (= final (async/poll! (du/get-pxp-response registry "7" "pcp://node1/agent"))))))
    (testing "the broker's error_message reaches the waiter by message id"
      (let [chan (du/expect-pxp-response! registry "m2" "8" "pcp://node1/agent")
            error {:message_type "http://puppetlabs.com/error_message" :in_reply_to "m2" :data "no such node"}]
        ;; error_message carries no transaction id, so it is routed by in_reply_to through the :pcp
        ;; entry.
        (pd/register-response! registry nil error)
        (is (= error (async/poll! chan)))))
    (testing "a reply nobody waits for is dropped, and an unknown type throws"
      ;; Transaction 99 has no waiter, so register-response! returns nil.
      (is (nil? (pd/register-response! registry nil (assoc reply :data {:transaction_id "99"}))))
      (is (thrown? IllegalArgumentException
                   (pd/register-response! registry nil {:message_type "http://example.com/other"}))))))

(defn- metrics
  []
  {:agent-connect-meter (Meter.) :agent-disconnect-meter (Meter.)
   :inventory-updates (Histogram. (UniformReservoir.))})

(deftest process-inventory-update-test
  (let [m (metrics)
        inventory (atom {"pcp://broker/server" {:uris {"pcp://a/agent" (t/now)}}})]
    (pd/process-inventory-update! m {:sender "pcp://broker/server"
                                     :data {:changes [{:client "pcp://b/agent" :change 1}
                                                      {:client "pcp://a/agent" :change -1}]}}
                                  inventory)
    ;; The +1 adds b and the -1 removes a, so only b remains under the broker.
    (is (= ["pcp://b/agent"] (keys (get-in @inventory ["pcp://broker/server" :uris]))))
    (is (= [1 1] [(.getCount (:agent-connect-meter m)) (.getCount (:agent-disconnect-meter m))]))
    (testing "an update from a broker that is not registered is ignored"
      (pd/process-inventory-update! m {:sender "pcp://gone/server"
                                       :data {:changes [{:client "pcp://c/agent" :change 1}]}}
                                    inventory)
      ;; An unknown sender gets no entry created for it.
      (is (not (contains? @inventory "pcp://gone/server"))))
    (testing "a broker that closes while its update or initial inventory is stored stays removed"
      (let [apply-change pd/update-broker-inventory]
        ;; Deletes the broker just before the real update runs, as a close landing mid-update
        ;; would; the broker must still be gone afterwards.
        (with-redefs [pd/update-broker-inventory (fn [& args]
                                                   (swap! inventory dissoc "pcp://broker/server")
                                                   (apply apply-change args))]
          (pd/process-inventory-update! m {:sender "pcp://broker/server"
                                           :data {:changes [{:client "pcp://c/agent" :change 1}]}}
                                        inventory)))
      (is (not (contains? @inventory "pcp://broker/server")))
      (let [registry (atom {})]
        (swap! inventory assoc "pcp://broker/server" {:uris {}})
        ;; Removes the broker and then replies at once, so the inventory response arrives after the
        ;; close; the request must not bring the broker back.
        (with-redefs [pd/send-message! (fn [_ {:keys [id]}]
                                         (swap! inventory dissoc "pcp://broker/server")
                                         (pd/register-inventory-response!
                                           registry {:in_reply_to id :data {:uris ["pcp://a/agent"]}}))]
          (pd/send-inventory-request! {} inventory registry "pcp://broker/server"
                                      (du/inventory-request "pcp://*/agent")))
        (is (not (contains? @inventory "pcp://broker/server")))))))

(deftest node-brokers-test
  (let [t1 (t/now) t2 (t/plus t1 (t/seconds 5))
        inventory (atom {"A" {:uri "A" :uris {"pcp://n/agent" t1}}
                         "B" {:uri "B" :uris {"pcp://n/agent" t2}}
                         "C" {:uri "C" :uris {}}})]
    ;; Brokers come newest update first; C, which does not list the node, is left out.
    (is (= [{:uri "B" :last-update t2} {:uri "A" :last-update t1}]
           (pd/node-brokers inventory "pcp://n/agent")))
    ;; A node that no broker lists gives nil, not an empty list.
    (is (nil? (pd/node-brokers inventory "pcp://other/agent")))))
