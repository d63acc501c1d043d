;; Waits in a go block for a channel's value; when the deadline passes first, it calls the kill
;; function and yields an ex-info as the value rather than throwing it.
(ns puppetlabs.orchestrator.bolt.utils
  (:require [clojure.core.async :as async]
            [puppetlabs.i18n.core :as i18n]))

(defn await-channel-with-timeout
  "Return a channel with chan's value. When timeout seconds pass first, call kill-fn and
  yield an error that tells of the timeout instead."
  [chan kill-fn timeout]
  (async/go
    ;; Seconds scale to milliseconds, so 30 gives a 30000 ms timer.
    (let [[value port] (async/alts! [chan (async/timeout (* 1000 timeout))])]
      (if (= port chan)
        value
        (do (kill-fn)
            (ex-info (i18n/tru "Timed out after {0} seconds" timeout)
                     {:kind :puppetlabs.orchestrator/timeout :timeout timeout}))))))
