;; Stand-in for PCP's common library (not served here): only the schema pcp_dispatch.clj reads.
(ns puppetlabs.pcp.protocol
  (:require [schema.core :as s]))

(def InventoryResponse
  {:uris [s/Str]})
