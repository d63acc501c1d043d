;; Declares the call that runs a module action on a node, and the schemas of PXP replies; each
;; schema requires a string transaction_id and accepts any other keyword key.
(ns puppetlabs.orchestrator.pcp-dispatch.protocol
  "The dispatch protocol and the schemas of the PXP replies it reads."
  (:require [schema.core :as s]))

(defprotocol OrchestratorDispatch
  (run-action [this node job-id module action params]
    "Run module's action on node; returns a channel of the result or the error."))

(def BlockingResponse
  {:transaction_id s/Str :results s/Any s/Keyword s/Any})

(def ProvisionalResponse
  {:transaction_id s/Str s/Keyword s/Any})

(def RPCErrorMessage
  {:transaction_id s/Str :description s/Str s/Keyword s/Any})

(def NonBlockingResponse
  {:transaction_id s/Str :results s/Any s/Keyword s/Any})
