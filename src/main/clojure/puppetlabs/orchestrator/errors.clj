;; Builds the plain error maps that callers throw with slingshot's throw+. Each map has a
;; namespaced :kind for catch clauses to match on, plus a message and a details map.
(ns puppetlabs.orchestrator.errors
  "Slingshot error maps, {:kind :puppetlabs.orchestrator/... :msg ... :details ...}."
  (:require [puppetlabs.i18n.core :as i18n]))

;; A kind of "agent-rpc-error" becomes :puppetlabs.orchestrator/agent-rpc-error.
(defn- error
  [kind msg details]
  {:kind (keyword "puppetlabs.orchestrator" kind) :msg msg :details details})

(defn websocket-connection-error
  [common-name e]
  (error "websocket-connection-error"
         (i18n/tru "Error on websocket connection with {0}: {1}" common-name e)
         {:common-name common-name}))

(defn execution-failure
  [node msg]
  (error "execution-failure" msg {:node node}))

(defn agent-rpc-error
  [node msg]
  (error "agent-rpc-error" msg {:node node}))

(defn broker-disconnection
  [msg]
  (error "broker-disconnection" msg {}))

(defn message-too-large
  [msg]
  (error "message-too-large" msg {}))

;; Takes the sent message itself, so its :id and :target go into both the text and the details.
(defn send-timeout
  [{:keys [id target]}]
  (error "message-send-timeout"
         (i18n/tru "Timed out waiting for a reply to message {0} to {1}" id target)
         {:id id :target target}))
